/*
 * Says why the start is blocked; IntentUtil sends the constant's name as an extra, so renaming a
 * constant changes that value.
 */
package policy

enum class BlockingReason {
    SoftForceUpdate,
    DeviceTimeSuspect,
    BelowMinimumVersion,
    VerificationFailed,
    InternetRequiredFirstRun,
    OfflinePeriodExpired,
}
