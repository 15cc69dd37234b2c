/*
 * Result of a code redemption: a success flag, the license expiry in milliseconds, and an error
 * reason, with value equality over all three.
 */
package app.license;

public final class RedeemResult {

    public final RedeemError error;

    public final long licenseExpiresAtMillis;

    public final boolean success;

    /**
     * The last argument is a mask of defaulted parameters: bit value 2 sets the expiry to 0 and
     * bit value 4 sets the error to null, whatever was passed. For example, mask 6 with success
     * false gives expiry 0 and no error.
     */
    public RedeemResult(boolean z, long j, RedeemError redeemError, int i) {
        j = (i & 2) != 0 ? 0L : j;
        RedeemError redeemError2 = (i & 4) != 0 ? null : redeemError;
        this.success = z;
        this.licenseExpiresAtMillis = j;
        this.error = redeemError2;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RedeemResult)) {
            return false;
        }
        RedeemResult redeemResult = (RedeemResult) obj;
        if (this.success != redeemResult.success) {
            return false;
        }
        if (this.licenseExpiresAtMillis != redeemResult.licenseExpiresAtMillis) {
            return false;
        }
        return this.error == redeemResult.error;
    }

    public final int hashCode() {
        int iHashCode = Boolean.hashCode(this.success);
        int iHashCode2 = (Long.hashCode(this.licenseExpiresAtMillis) + (31 * iHashCode)) * 31;
        RedeemError redeemError = this.error;
        // A null error adds 0, which fits equals comparing the enum by identity.
        return iHashCode2 + (redeemError == null ? 0 : redeemError.hashCode());
    }

    public final String toString() {
        return "RedeemResult(success=" + this.success + ", licenseExpiresAtMillis=" + this.licenseExpiresAtMillis + ", error=" + this.error + ")";
    }
}
