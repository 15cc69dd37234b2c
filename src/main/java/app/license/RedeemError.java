/*
 * Reasons a code redemption can fail, including network and server errors.
 */
package app.license;

public enum RedeemError {
    ALREADY_USED,
    EXPIRED,
    WRONG_DEVICE,
    DEVICE_BLOCKED,
    INVALID,
    NETWORK,
    SERVER
}
