package app.license;

import android.util.Log;

import com.zenterex.automation.license.LicenseManagerKt;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Reads this device's licence from the licence server:
 * GET {LICENSE_API_BASE}/device/status?device=FP answers 200 with
 * {"licensed", "licenseExpiresAt", "activationId", "blocked"}.
 */
public final class LicenseServerClient {

    /** Blocking; null when the server cannot be reached or does not answer 200 with JSON. */
    public static DeviceLicenseStatus fetchStatus(String deviceFingerprint) {
        try {
            JSONObject json = getJson("/device/status", deviceFingerprint);
            if (json == null) {
                return null;
            }
            String activationId = json.isNull("activationId") ? null : json.optString("activationId", null);
            return new DeviceLicenseStatus(
                    json.optBoolean("licensed", false),
                    json.optLong("licenseExpiresAt", 0L),
                    activationId,
                    json.optBoolean("blocked", false));
        } catch (Exception e) {
            Log.w("LicenseServerClient", "Device status check failed: " + e);
            return null;
        }
    }

    /**
     * A GET on LICENSE_API_BASE + path with ?device=FP, the API key and the reader's timeouts: the 200
     * answer's JSON, or null when no server is configured or it answers another code (logged).
     */
    public static JSONObject getJson(String path, String deviceFingerprint) throws Exception {
        String base = LicenseManagerKt.LICENSE_API_BASE.trim();
        if (base.isEmpty()) {
            return null;
        }
        HttpURLConnection connection = SystemTimeSource.openGet(
                new URL(base + path + "?device=" + URLEncoder.encode(deviceFingerprint, "UTF-8")));
        int responseCode = connection.getResponseCode();
        String body = HttpResponseReader.readResponseBody(connection);
        connection.disconnect();
        if (responseCode != 200) {
            Log.w("LicenseServerClient", "GET " + path + " HTTP " + responseCode);
            return null;
        }
        return new JSONObject(body);
    }
}
