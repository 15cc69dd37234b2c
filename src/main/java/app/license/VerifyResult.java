/*
 * Result of verifying an activation: a validity flag, the decoded payload when there is one, and a
 * rejection reason, with null-safe value equality over all three.
 */
package app.license;

import kotlin.jvm.internal.Intrinsics;

public final class VerifyResult {

    public final ActivationError reason;

    public final boolean valid;

    public final ActivationPayload payload;

    public VerifyResult(boolean z, ActivationPayload activationPayload, ActivationError activationError) {
        this.valid = z;
        this.payload = activationPayload;
        this.reason = activationError;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof VerifyResult)) {
            return false;
        }
        VerifyResult verifyResult = (VerifyResult) obj;
        if (this.valid != verifyResult.valid) {
            return false;
        }
        if (!Intrinsics.areEqual(this.payload, verifyResult.payload)) {
            return false;
        }
        return this.reason == verifyResult.reason;
    }

    public final int hashCode() {
        // Folds valid, payload and reason in that order with multiplier 31; a null payload or
        // reason adds 0.
        int iHashCode = Boolean.hashCode(this.valid) * 31;
        ActivationPayload activationPayload = this.payload;
        int iHashCode2 = (iHashCode + (activationPayload == null ? 0 : activationPayload.hashCode())) * 31;
        ActivationError activationError = this.reason;
        return iHashCode2 + (activationError != null ? activationError.hashCode() : 0);
    }

    public final String toString() {
        return "VerifyResult(valid=" + this.valid + ", payload=" + this.payload + ", reason=" + this.reason + ")";
    }

    /**
     * The last argument is a mask of defaulted parameters: bit value 2 forces the payload to null
     * and bit value 4 forces the reason to null. So mask 6 gives a result that keeps only the
     * validity flag.
     */
    public VerifyResult(boolean z, ActivationPayload activationPayload, ActivationError activationError, int i) {
        this(z, (i & 2) != 0 ? null : activationPayload, (i & 4) != 0 ? null : activationError);
    }
}
