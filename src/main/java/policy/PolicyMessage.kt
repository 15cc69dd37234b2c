package policy

/** The text a policy decision shows, with the update address when the server named one. */
data class PolicyMessage(val message: String, val updateUrl: String?)
