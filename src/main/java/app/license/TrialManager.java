/*
 * Redeems a license code. It asks the server client for the code's status and continues only when
 * the code is licensed and its expiry is later than the current time. In that case it records the
 * activation, passes the expiry and the fingerprint to the callback, and returns a licensed status
 * with the whole days left. Every other outcome returns null.
 */
package app.license;

import android.content.Context;

import com.zenterex.automation.license.model.LicenseStatus;

import java.util.concurrent.TimeUnit;

public final class TrialManager {

    public final Context context;

    public final PolicyStorage originalPrefs;

    public final HttpResponseReader originalReader;

    public final LicenseServerClient originalRegisterClient;

    public TrialManager(Context context, PolicyStorage trialPolicies) {
        HttpResponseReader httpResponseReader = new HttpResponseReader();
        LicenseServerClient trialServerMessage = new LicenseServerClient();
        this.context = context;
        this.originalPrefs = trialPolicies;
        this.originalReader = httpResponseReader;
        this.originalRegisterClient = trialServerMessage;
    }

    public static int daysBetween(long from, long to) {
        // Negative spans become 0 and partial days are cut off, so a span of 36 hours gives 1.
        return Math.max(0, (int) ((to - from) / TimeUnit.DAYS.toMillis(1L)));
    }

    public final LicenseStatus.Licensed redeemLicense(String code, long currentTime, String deviceFingerprint, ActivateLicenseCallback callback) {
        LicenseServerClient client = this.originalRegisterClient;
        client.getClass();
        DeviceLicenseStatus lookupResult = LicenseServerClient.fetchStatus(code);
        if (lookupResult == null) {
            return null;
        }
        if (!lookupResult.licensed) {
            return null;
        }
        long expiresAtMillis = lookupResult.licenseExpiresAtMillis;
        // An expiry equal to the current time counts as expired. The activation is recorded and
        // the callback runs only after this check passes, so neither happens for a rejected code.
        if (expiresAtMillis > currentTime) {
            this.originalPrefs.recordActivation(deviceFingerprint, code);
            callback.invoke(Long.valueOf(expiresAtMillis), deviceFingerprint);
            return new LicenseStatus.Licensed(expiresAtMillis, daysBetween(currentTime, expiresAtMillis));
        }
        return null;
    }
}
