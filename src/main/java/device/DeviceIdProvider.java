/*
 * Builds the device fingerprint by hashing a tagged string. The string is "device|" with
 * ANDROID_ID and the package name, or "fallback|" with six build fields. The different prefixes
 * keep the two kinds of input from producing the same hash. preferFallback is set once in the
 * constructor and makes deviceId skip ANDROID_ID entirely.
 */
package device;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import app.license.HashUtil;

/**
 * The device fingerprint that licences and activation keys name: SHA-256 hex (64 characters) of
 * ANDROID_ID and the package name, or of the build fields when ANDROID_ID is missing.
 */
public final class DeviceIdProvider {

    public final Context context;

    public final boolean preferFallback;

    public DeviceIdProvider(Context context, boolean preferFallback) {
        this.context = context;
        this.preferFallback = preferFallback;
    }

    public String deviceId() {
        if (!preferFallback) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // A null or blank ANDROID_ID falls through to the build-field hash.
            if (androidId != null && !androidId.trim().isEmpty()) {
                return HashUtil.sha256Hex("device|" + androidId + "|" + context.getPackageName());
            }
        }
        return fallbackId();
    }

    public String getDeviceId() {
        return deviceId();
    }

    /** Hash of the hardware build fields; the same for every install on this device model. */
    public String fallbackId() {
        return HashUtil.sha256Hex("fallback|" + Build.MANUFACTURER + "|" + Build.BRAND + "|" + Build.MODEL
                + "|" + Build.DEVICE + "|" + Build.BOARD + "|" + Build.HARDWARE);
    }
}
