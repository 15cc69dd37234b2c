package policy

/** The answer of POST /policy/verify. */
data class PolicyResponse(
    val authorized: Boolean,
    val subscriptionActive: Boolean,
    val blocked: Boolean,
    val updateRequired: Boolean,
    val updateUrl: String?,
    val maxOfflineHours: Long,
    val message: String?,
    val licenseToken: String?,
)
