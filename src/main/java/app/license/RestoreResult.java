/*
 * Lists the possible outcomes of a license restore attempt.
 */
package app.license;

public enum RestoreResult {
    NotConfigured,
    NoNetwork,
    ServerUnreachable,
    NotLicensedOnServer,
    DeviceBlocked,
    Restored;


    RestoreResult() {
    }
}
