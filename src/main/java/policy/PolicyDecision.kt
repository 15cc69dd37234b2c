/*
 * Pairs a blocking reason with the message it shows, and holds the start's policy gate. evaluate
 * runs the clock check first. The version policy runs only when the clock check returns null, and
 * the start is allowed only when both return null.
 */
package policy

import android.content.Context
import app.license.PolicyStorage
import com.zenterex.automation.ui.AppBlockingActivity

/** A blocking policy decision and the message it shows. */
data class PolicyDecision(val reason: BlockingReason, val message: PolicyMessage) : LicenseResult() {

    companion object {
        /**
         * The start's policy gate (blocking, call off the main thread): the clock check, then the
         * version policy. A decision becomes a redirect to the block screen; the licence itself is
         * judged after this by LicenseManager.validate.
         */
        @JvmStatic
        fun evaluate(context: Context): LicenseResult {
            // The elvis chain stops at the first non-null decision, so a clock problem skips the
            // version check entirely.
            val decision = PolicyChecker.checkClockIntegrity(context)
                ?: PolicyChecker.checkPolicyUpdate(
                    context,
                    PolicyStorage(context.applicationContext, 2),
                    PolicyChecker.policyReady,
                )
                ?: return AllowedResult
            // A decision from either check leads to AppBlockingActivity.
            return PolicyRedirect(AppBlockingActivity::class.java, decision)
        }
    }
}
