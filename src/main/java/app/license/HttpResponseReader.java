/*
 * Reads an HTTP response body as UTF-8 text. It takes the error stream for status codes of 400 and
 * above and the normal stream for the rest. It also exposes fixed connect and read timeouts of 20
 * and 45 seconds, expressed in milliseconds.
 */
package app.license;

import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

public final class HttpResponseReader {

    public static final long CONNECT_TIMEOUT_MILLIS;

    public static final long READ_TIMEOUT_MILLIS;

    static {
        TimeUnit timeUnit = TimeUnit.SECONDS;
        // The conversion gives 20000 ms for connect and 45000 ms for read.
        CONNECT_TIMEOUT_MILLIS = timeUnit.toMillis(20L);
        READ_TIMEOUT_MILLIS = timeUnit.toMillis(45L);
    }

    public static String readResponseBody(HttpURLConnection conn) throws IOException {
        InputStream inputStream;
        // getResponseCode sends the request if needed and blocks until the status arrives. For 4xx
        // and 5xx codes getInputStream would throw, so the error stream is read instead.
        int iResponseCode = conn.getResponseCode();
        if (iResponseCode >= 400) {
            inputStream = conn.getErrorStream();
        } else {
            inputStream = conn.getInputStream();
        }
        // A response without a body yields no stream
        if (inputStream == null) {
            return "";
        }
        Charset utf8 = Charsets.UTF_8;
        Reader reader = new InputStreamReader(inputStream, utf8);
        BufferedReader bf = new BufferedReader(reader, 8192);
        String text;
        try {
            // The whole body is read into memory. The buffered reader, and the stream under it, is
            // closed on both the normal path and the throwing path.
            text = TextStreamsKt.readText(bf);
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                CloseableKt.closeFinally(bf, th);
            }
        }
        CloseableKt.closeFinally(bf, null);
        return text;
    }
}
