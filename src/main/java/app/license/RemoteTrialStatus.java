/*
 * Value that pairs two flags from a remote trial check, consumed and verified, with equality over
 * both.
 */
package app.license;

public final class RemoteTrialStatus {

    public final boolean consumed;

    public final boolean verified;

    public RemoteTrialStatus(boolean z, boolean z2) {
        this.consumed = z;
        this.verified = z2;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RemoteTrialStatus)) {
            return false;
        }
        RemoteTrialStatus remoteTrialStatus = (RemoteTrialStatus) obj;
        return this.consumed == remoteTrialStatus.consumed && this.verified == remoteTrialStatus.verified;
    }

    public final int hashCode() {
        // Folds consumed first with multiplier 31, then adds verified.
        return Boolean.hashCode(this.verified) + (Boolean.hashCode(this.consumed) * 31);
    }

    public final String toString() {
        return "RemoteTrialStatus(consumed=" + this.consumed + ", verified=" + this.verified + ")";
    }
}
