/*
 * Trial state for a trial that is still running, carrying its end time in milliseconds; two
 * instances are equal exactly when their end times match.
 */
package app.license;

public final class ActiveTrial extends TrialState {

    public final long trialEndsAtMillis;

    public ActiveTrial(long j) {
        this.trialEndsAtMillis = j;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ActiveTrial)) {
            return false;
        }
        return this.trialEndsAtMillis == ((ActiveTrial) obj).trialEndsAtMillis;
    }

    public final int hashCode() {
        return Long.hashCode(this.trialEndsAtMillis);
    }

    public final String toString() {
        return "Active(trialEndsAtMillis=" + this.trialEndsAtMillis + ")";
    }
}
