package policy

/** What the policy gate decides: allowed, a blocking decision, or a redirect to the block screen. */
sealed class LicenseResult
