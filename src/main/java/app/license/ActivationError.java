/*
 * Reasons an activation check can reject a payload, one constant per failure.
 */
package app.license;

public enum ActivationError {
    INVALID_FORMAT,
    UNSUPPORTED_VERSION,
    BAD_SIGNATURE,
    WRONG_DEVICE,
    EXPIRED,
    ALREADY_USED
}
