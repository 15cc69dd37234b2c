/*
 * Immutable value holding a restore result, the license expiry in milliseconds and an activation
 * ID that may be null; equality, hashing and text form use all three.
 */
package app.license;

import kotlin.jvm.internal.Intrinsics;

public final class RestoreOutcome {
    public final RestoreResult result;
    public final long licenseExpiresAtMillis;
    public final String activationId;


    public RestoreOutcome(
            RestoreResult result,
            long licenseExpiresAtMillis,
            String activationId) {
        this.result = result;
        this.licenseExpiresAtMillis = licenseExpiresAtMillis;
        this.activationId = activationId;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof RestoreOutcome)) return false;
        RestoreOutcome outcome = (RestoreOutcome) other;
        // Enum constants are singletons, so identity comparison suffices.
        if (this.result != outcome.result) return false;
        if (licenseExpiresAtMillis != outcome.licenseExpiresAtMillis) return false;
        if (!Intrinsics.areEqual(activationId, outcome.activationId)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Standard 31-multiplier combination; result must be non-null or this throws.
        int result2 = (this.result.hashCode() * 31) + Long.hashCode(this.licenseExpiresAtMillis);
        // A null activationId contributes 0, matching equals, where two nulls compare equal.
        return (result2 * 31) + (this.activationId == null ? 0 : this.activationId.hashCode());
    }

    @Override
    public final String toString() {
        return "RestoreOutcome(result=" + this.result + ", licenseExpiresAtMillis=" + this.licenseExpiresAtMillis + ", activationId=" + this.activationId + ")";
    }
}
