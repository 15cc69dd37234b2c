/*
 * Value that describes a device's license: whether it is licensed, when the license expires in
 * milliseconds, the activation id if any, and whether the device is blocked.
 */
package app.license;

import kotlin.jvm.internal.Intrinsics;

public final class DeviceLicenseStatus {

    public final String activationId;

    public final boolean blocked;

    public final boolean licensed;

    public final long licenseExpiresAtMillis;

    /**
     * Arguments come in the order licensed, expiry, activation id, blocked; the activation id may
     * be null.
     */
    public DeviceLicenseStatus(boolean z, long j, String str, boolean z2) {
        this.licensed = z;
        this.licenseExpiresAtMillis = j;
        this.activationId = str;
        this.blocked = z2;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DeviceLicenseStatus)) {
            return false;
        }
        DeviceLicenseStatus deviceLicenseStatus = (DeviceLicenseStatus) obj;
        return this.licensed == deviceLicenseStatus.licensed && this.licenseExpiresAtMillis == deviceLicenseStatus.licenseExpiresAtMillis && Intrinsics.areEqual(this.activationId, deviceLicenseStatus.activationId) && this.blocked == deviceLicenseStatus.blocked;
    }

    public final int hashCode() {
        // Folds licensed, expiry, activation id and blocked in that order with multiplier 31; a
        // null activation id adds 0, which matches the null-safe comparison in equals.
        int iHashCode = (Long.hashCode(this.licenseExpiresAtMillis) + (Boolean.hashCode(this.licensed) * 31)) * 31;
        String str = this.activationId;
        return Boolean.hashCode(this.blocked) + ((iHashCode + (str == null ? 0 : str.hashCode())) * 31);
    }

    public final String toString() {
        return "DeviceLicenseStatus(licensed=" + this.licensed + ", licenseExpiresAtMillis=" + this.licenseExpiresAtMillis + ", activationId=" + this.activationId + ", blocked=" + this.blocked + ")";
    }
}
