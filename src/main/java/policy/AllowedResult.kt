package policy

/** The policy lets the start go on to the licence check. */
object AllowedResult : LicenseResult()
