package policy

import android.app.Activity

/** A blocking decision turned into the screen that shows it. */
data class PolicyRedirect(val target: Class<out Activity>, val reason: PolicyDecision) : LicenseResult()
