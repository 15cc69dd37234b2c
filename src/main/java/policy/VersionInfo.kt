package policy

/** The answer of GET /policy/version. */
data class VersionInfo(
    val latestVersion: String,
    val minimumSupportedVersion: String,
    val forceUpdate: Boolean,
    val updateUrl: String?,
    val message: String?,
)
