/*
 * Value recording that a device fingerprint used up its trial at a given time, with an integrity
 * hash string; equality, hash and text form cover all three fields.
 */
package app.license;

import kotlin.jvm.internal.Intrinsics;

public final class TrialConsumedRecord {

    public final long     consumedAtMillis;

    public final String deviceFingerprint;

    public final String integrityHash;

    /**
     * Arguments come in the order time, fingerprint, hash, which differs from the order used by
     * equals and toString; a null fingerprint or hash throws before any field is set.
     */
    public TrialConsumedRecord(long j, String str, String str2) {
        Intrinsics.checkNotNullParameter(str, "deviceFingerprint");
        Intrinsics.checkNotNullParameter(str2, "integrityHash");
        this.deviceFingerprint = str;
        this.consumedAtMillis = j;
        this.integrityHash = str2;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TrialConsumedRecord)) {
            return false;
        }
        TrialConsumedRecord trialConsumedRecord = (TrialConsumedRecord) obj;
        if (!Intrinsics.areEqual(this.deviceFingerprint, trialConsumedRecord.deviceFingerprint)) {
            return false;
        }
        if (this.consumedAtMillis != trialConsumedRecord.consumedAtMillis) {
            return false;
        }
        return Intrinsics.areEqual(this.integrityHash, trialConsumedRecord.integrityHash);
    }

    public final int hashCode() {
        // Folds fingerprint, time and hash in that order with multiplier 31, matching the fields
        // compared in equals.
        return this.integrityHash.hashCode() + ((Long.hashCode(this.consumedAtMillis) + (this.deviceFingerprint.hashCode() * 31)) * 31);
    }

    public final String toString() {
        return "TrialConsumedRecord(deviceFingerprint=" + this.deviceFingerprint + ", consumedAtMillis=" + this.consumedAtMillis + ", integrityHash=" + this.integrityHash + ")";
    }
}
