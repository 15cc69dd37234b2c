/*
 * Only stores the kind index given at construction; the class has no other state and no behaviour.
 */
package q0;

/**
 * Helper object made with a kind index, in the style of the app's other kind-switch classes:
 * kind 12 is the per-widget record ChainGroup keeps after a measure, kind 13 the shared instance
 * AppLockManager holds. Neither caller reads more than the object itself.
 */
public final class LicenseManagerFactory {
    public final int kind;

    public LicenseManagerFactory(int kind) {
        this.kind = kind;
    }
}
