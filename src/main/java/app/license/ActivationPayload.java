/*
 * Immutable value that holds an activation: device fingerprint, activation id, issue and expiry
 * times in milliseconds, and a format version. Equality, hash and text form cover all five fields,
 * so two payloads with the same values behave the same as map keys and in comparisons.
 */
package app.license;

import kotlin.jvm.internal.Intrinsics;

public final class ActivationPayload {

    public final String deviceFingerprint;

    public final String activationId;

    public final long issuedAtMillis;

    public final long expiresAtMillis;

    public final int formatVersion;

    /**
     * A null fingerprint or activation id throws before any field is set; the times and the
     * version are stored without checks.
     */
    public ActivationPayload(String str, String str2, long j, long j2, int i) {
        Intrinsics.checkNotNullParameter(str, "deviceFingerprint");
        Intrinsics.checkNotNullParameter(str2, "activationId");
        this.deviceFingerprint = str;
        this.activationId = str2;
        this.issuedAtMillis = j;
        this.expiresAtMillis = j2;
        this.formatVersion = i;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ActivationPayload)) {
            return false;
        }
        ActivationPayload activationPayload = (ActivationPayload) obj;
        if (!Intrinsics.areEqual(this.deviceFingerprint, activationPayload.deviceFingerprint)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.activationId, activationPayload.activationId)) {
            return false;
        }
        if (this.issuedAtMillis != activationPayload.issuedAtMillis) {
            return false;
        }
        if (this.expiresAtMillis != activationPayload.expiresAtMillis) {
            return false;
        }
        return this.formatVersion == activationPayload.formatVersion;
    }

    public final int hashCode() {
        // Folds the fields with multiplier 31, fingerprint first and version last, so it agrees
        // with equals, which compares the same five fields.
        return Integer.hashCode(this.formatVersion) + ((Long.hashCode(this.expiresAtMillis) + ((Long.hashCode(this.issuedAtMillis) + ((this.activationId.hashCode() + (this.deviceFingerprint.hashCode() * 31)) * 31)) * 31)) * 31);
    }

    public final String toString() {
        return "ActivationPayload(deviceFingerprint=" + this.deviceFingerprint + ", activationId=" + this.activationId + ", issuedAtMillis=" + this.issuedAtMillis + ", expiresAtMillis=" + this.expiresAtMillis + ", formatVersion=" + this.formatVersion + ")";
    }
}
