/*
 * Gates license checks and event reports on whether the app is already blocked, which is read from
 * the AutomationState expired-license and revoked-device flags. checkLicense debounces calls,
 * works out connectivity, and queries LicenseRepository on the IO dispatcher. It then stamps the
 * check time and posts a StatusResultHandler to the main thread. sendLicenseEvent runs reports on
 * a background scope. Both paths return early once isBlocking is true.
 */
package app.license

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.zenterex.automation.license.model.LicenseStatus
import com.zenterex.automation.ui.ActivationActivity
import com.zenterex.automation.ui.AppBlockingActivity
import com.zenterex.automation.ui.LicenseSplashActivity
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object LicenseEnforcement {

    private const val TAG = "LicenseEnforcement"
    /**
     * Debounce window: with a check stamped at 0 ms, a call at 59,999 ms is skipped and one at
     * 60,000 ms proceeds.
     */
    private const val DEBOUNCE_MS = 60_000L

    @Volatile var appContext: Context? = null
    @Volatile @JvmField var activityRef: WeakReference<Activity>? = null

    var job: Job? = null

    /**
     * SupervisorJob keeps one failed report coroutine from cancelling the others launched here.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val mainHandler = Handler(Looper.getMainLooper())

    private val checkInProgress = AtomicBoolean(false)
    @JvmField val failureCount = AtomicInteger(0)
    private val blockingActive = AtomicBoolean(false)
    private val lastCheckMillis = AtomicLong(0L)

    /**
     * Checks the device license status at most once per minute and hands
     * the result to the main thread.
     */
    @JvmStatic suspend fun checkLicense(context: Context, reason: String) {
        // Skip if already blocking
        if (isBlocking()) return

        // Debounce: skip if checked recently
        val now = System.currentTimeMillis()
        val lastCheck = lastCheckMillis.get()
        // A stored value of 0 means no check has completed, so the first call always goes through.
        if (lastCheck > 0 && now - lastCheck < DEBOUNCE_MS) return

        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val network = cm?.activeNetwork
        // Online only when the active network reports Wi-Fi, cellular or Ethernet transport;
        // missing capabilities give null, which the == true comparison turns into false.
        val isOnline = network != null &&
            cm?.getNetworkCapabilities(network)?.let { caps ->
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            } == true

        val result = withContext(Dispatchers.IO) {
            LicenseRepository.checkDeviceStatus(context, isOnline)
        }

        // Stamped only after the repository returns, so if checkDeviceStatus throws, the next call
        // is not debounced.
        lastCheckMillis.set(System.currentTimeMillis())

        if (result is LicenseStatus.DeviceRevoked) {
            Log.w(TAG, "admin_stop_received reason=$reason")
        }

        // Result handling is moved to the main looper, since the caller may be on any dispatcher.
        mainHandler.post(StatusResultHandler(result, context, isOnline))
    }

    /**
     * Report an automation event to the server (fire-and-forget).
     */
    @JvmStatic fun reportEvent(message: String) {
        if (isBlocking()) return
        sendLicenseEvent(message, 0L)
    }

    /**
     * Launches the event report after [delayMs] when a server URL is configured.
     */
    @JvmStatic fun sendLicenseEvent(message: String, delayMs: Long = 0L) {
        if (isBlocking()) return
        // Reports are dropped until appContext has been assigned.
        val context = appContext ?: return
        val normalizedUrl = "https://license-server.example/api".trim()
        if (normalizedUrl.isEmpty()) return

        coroutineScope.launch {
            if (delayMs > 0) delay(delayMs)
            try {
                LicenseClient.reportEvent(context, message)
            } catch (e: Exception) {
                // Silent failure -- do not block user
            }
        }
    }

    /**
     * Any activity counts as exempt once either blocking flag is set, not only the three license
     * screens.
     */
    @JvmStatic fun isExemptActivity(activity: Activity): Boolean =
        activity is AppBlockingActivity ||
        activity is ActivationActivity ||
        activity is LicenseSplashActivity ||
        AutomationState.licenseExpired.get() ||
        AutomationState.deviceRevoked.get()

    @JvmStatic fun isBlocking(): Boolean =
        AutomationState.licenseExpired.get() || AutomationState.deviceRevoked.get()
}
