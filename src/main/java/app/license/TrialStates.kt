package app.license

/** The trial was used up earlier (on this device or, as the server says, on a former install). */
object TrialConsumed : TrialState()

/** The trial period has ended. */
object TrialExpired : TrialState()

/** No trial has been started on this device yet. */
object TrialNotStarted : TrialState()

/** The stored trial record or its integrity hash does not match. */
object TrialTampered : TrialState()
