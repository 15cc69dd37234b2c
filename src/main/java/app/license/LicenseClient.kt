package app.license

import android.content.Context
import android.util.Log
import com.zenterex.automation.license.LICENSE_API_BASE
import com.zenterex.automation.license.LicenseManager
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object LicenseClient {

    private const val EP_DEVICE_EVENT = "/device/event"

    /**
     * A lifecycle or network event: runs the enforcement check for it, then reports it to the
     * licence server (POST /device/event {device, event, at}); a failed report is only logged.
     */
    suspend fun reportEvent(context: Context, event: String) {
        LicenseEnforcement.checkLicense(context, event)
        withContext(Dispatchers.IO) {
            val body = JSONObject()
                .put("device", LicenseManager.getInstance(context.applicationContext).deviceFingerprint())
                .put("event", event)
                .put("at", System.currentTimeMillis())
                .toString()
            var conn: HttpURLConnection? = null
            try {
                conn = SystemTimeSource.openConnection(URL(LICENSE_API_BASE.trim().trimEnd('/') + EP_DEVICE_EVENT))
                OutputStreamWriter(conn.outputStream, StandardCharsets.UTF_8).use { it.write(body) }
                val code = conn.responseCode
                HttpResponseReader.readResponseBody(conn)
                if (code !in 200..299) Log.w("LicenseClient", "event $event: HTTP $code")
            } catch (e: Exception) {
                Log.w("LicenseClient", "event $event not reported", e)
            } finally {
                conn?.disconnect()
            }
        }
    }
}
