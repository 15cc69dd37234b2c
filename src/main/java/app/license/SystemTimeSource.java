package app.license;

import com.zenterex.automation.license.LicenseManagerKt;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Wall clock of the licence code, and the connections its server requests are sent over.
 */
public final class SystemTimeSource {

    public long now() {
        return nowMillis();
    }

    public static long nowMillis() {
        return System.currentTimeMillis();
    }

    /** A JSON POST with the HttpResponseReader timeouts and the API key; the caller writes the body. */
    public static HttpURLConnection openConnection(URL url) throws IOException {
        HttpURLConnection connection = openGet(url);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        return connection;
    }

    /** A GET with the HttpResponseReader timeouts and the API key. */
    public static HttpURLConnection openGet(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout((int) HttpResponseReader.CONNECT_TIMEOUT_MILLIS);
        connection.setReadTimeout((int) HttpResponseReader.READ_TIMEOUT_MILLIS);
        String apiKey = LicenseManagerKt.LICENSE_API_KEY.trim();
        if (!apiKey.isEmpty()) {
            connection.setRequestProperty("X-Api-Key", apiKey);
        }
        return connection;
    }
}
