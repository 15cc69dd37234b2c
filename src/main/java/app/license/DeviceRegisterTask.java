/*
 * Sends a device registration as a JSON body when run. It reads an optional user name, phone and
 * paid amount from stored preferences, drops blank or invalid values, and writes the rest, with
 * the fingerprint and seen time, to the register endpoint. The call does blocking network I/O. Any
 * exception is logged as a warning and not thrown, so a failed registration never reaches the
 * caller.
 */
package app.license;

import android.content.SharedPreferences;
import android.util.Log;

import com.zenterex.automation.license.LicenseManager;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class DeviceRegisterTask implements Runnable {

    public final String deviceFingerprint;

    public final long seenAtMillis;

    public final LicenseManager owner;

    public DeviceRegisterTask(long j, LicenseManager licenseManager, String str) {
        this.deviceFingerprint = str;
        this.seenAtMillis = j;
        this.owner = licenseManager;
    }

    @Override
    public final void run() {
        Number numberValueOf;
        long jCurrentTimeMillis = this.seenAtMillis;
        String str = this.deviceFingerprint;
        LicenseManager owner = this.owner;
        Intrinsics.checkNotNullParameter(str, "$deviceFingerprint");
        Intrinsics.checkNotNullParameter(owner, "this$0");
        long jNowMillis = SystemTimeSource.nowMillis();
        PolicyStorage trialPolicies = owner.prefs;
        SharedPreferences sharedPreferences = trialPolicies.prefs;
        // A stored string that is missing, null or only whitespace becomes null, which keeps it
        // out of the body below.
        String string = sharedPreferences.getString("user_name", "");
        if (string == null) {
            string = "";
        }
        if (StringsKt.isBlank(string)) {
            string = null;
        }
        SharedPreferences sharedPreferences2 = trialPolicies.prefs;
        String string2 = sharedPreferences2.getString("user_phone", "");
        String str2 = string2 != null ? string2 : "";
        if (StringsKt.isBlank(str2)) {
            str2 = null;
        }
        // The amount is read only when its key exists. It becomes a number only if it matches the
        // amount pattern and also parses as a double; otherwise it becomes null, so a bad entry is
        // dropped and the task does not abort.
        String string3 = sharedPreferences2.contains("amount_paid") ? sharedPreferences2.getString("amount_paid", null) : null;
        if (string3 != null) {
            try {
                if (app.device.AmountValidator.amountPattern.toPattern().matcher(string3).matches()) {
                    numberValueOf = Double.parseDouble(string3);
                } else {
                    numberValueOf = null;
                }
            } catch (NumberFormatException unused) {
                numberValueOf = null;
            }
        } else {
            numberValueOf = null;
        }
        // The base address is trimmed, and if the result is empty the task returns before any
        // network call.
        String straUrl = StringsKt.trim(StringsKt.trim("https://registry.example/api").toString()).toString();
        if (straUrl.length() == 0) {
            return;
        }
        try {
            URL url = new URL(straUrl.concat("/device/register"));
            HttpURLConnection httpUrl = SystemTimeSource.openConnection(url);
            // The body always carries the fingerprint, the seen time and the fixed app version and
            // build number; the optional fields are added below only when present.
            JSONObject jSONObjectPut = new JSONObject().put("device", str).put("seenAt", jCurrentTimeMillis).put("appVersion", "1.15").put("buildNumber", 18);
            if (string != null) {
                if (StringsKt.isBlank(string)) {
                    string = null;
                }
                if (string != null) {
                    jSONObjectPut.put("userName", string);
                }
            }
            if (str2 != null) {
                if (StringsKt.isBlank(str2)) {
                    str2 = null;
                }
                if (str2 != null) {
                    jSONObjectPut.put("phone", str2);
                }
            }
            // A negative amount is dropped, and so is NaN, because the test is written as not
            // (value >= 0) and NaN >= 0 is false.
            if (numberValueOf != null) {
                if (!(numberValueOf.doubleValue() >= 0.0d)) {
                    numberValueOf = null;
                }
                if (numberValueOf != null) {
                    jSONObjectPut.put("amountPaid", numberValueOf.doubleValue());
                }
            }
            String string4 = jSONObjectPut.toString();
            Intrinsics.checkNotNullExpressionValue(string4, "toString(...)");
            // The body is written as UTF-8, and the writer is closed whether or not the write
            // throws, before the response code is requested.
            Writer writer = new OutputStreamWriter(httpUrl.getOutputStream(), StandardCharsets.UTF_8);
            try {
                writer.write(string4);
            } catch (Throwable th) {
                try {
                    throw th;
                } finally {
                    CloseableKt.closeFinally(writer, th);
                }
            }
            CloseableKt.closeFinally(writer, null);
            // Reading the response code completes the exchange; the status itself is not
            // inspected.
            httpUrl.getResponseCode();
            httpUrl.disconnect();
        } catch (Exception e) {
            // Every failure is only logged, from a malformed URL to I/O errors, so run never
            // throws to its caller.
            Log.w("TrialRegistryClient", "Device register failed", e);
        }
    }
}
