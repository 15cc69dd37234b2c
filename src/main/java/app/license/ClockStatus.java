/*
 * Possible results of a system clock check: fine, moved backwards, or invalid.
 */
package app.license;

public enum ClockStatus {
    Ok,
    RollbackDetected,
    InvalidSystemTime
}
