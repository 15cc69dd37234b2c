/*
 * Turns a two-argument function call into a saved license. The constructor captures a manager, a
 * device fingerprint and an expiry, and each invoke passes these to saveLicense together with the
 * number and string it receives.
 */
package app.license;

import com.zenterex.automation.license.LicenseManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ActivateLicenseCallback extends Lambda implements Function2 {

    public final LicenseManager manager;

    public final String deviceFingerprint;

    public final long expiresAtMillis;

    public ActivateLicenseCallback(long j, LicenseManager licenseManager, String str) {
        super(2);
        this.manager = licenseManager;
        this.deviceFingerprint = str;
        this.expiresAtMillis = j;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        long jLongValue = ((Number) obj).longValue();
        String str = (String) obj2;
        Intrinsics.checkNotNullParameter(str, "activationId");
        long j = this.expiresAtMillis;
        // The number received as the first argument fills saveLicense's second slot, and the
        // captured expiry fills its last slot.
        this.manager.saveLicense(this.deviceFingerprint, jLongValue, str, j);
        return Unit.INSTANCE;
    }
}
