package app.license;

/**
 * Where the local trial stands: running ({@link ActiveTrial}) or one of the singletons
 * TrialConsumed, TrialExpired, TrialNotStarted and TrialTampered (TrialStates.kt).
 */
public abstract class TrialState {
}
