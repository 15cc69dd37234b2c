package clock;

import app.license.PolicyStorage;

/**
 * Holds the licence storage whose last_seen_utc the clock rule reads (the rule itself runs in
 * LicenseManager.evaluateLicense).
 */
public final class ClockGuard {

    public final PolicyStorage storage;

    public ClockGuard(PolicyStorage storage) {
        this.storage = storage;
    }
}
