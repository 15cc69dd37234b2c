/*
 * Builds the block-screen intent from a decision. The message text goes under
 * AppBlockingActivity's message key, and the reason's enum name goes under "blocking_reason". The
 * decision's update address is not put in the intent.
 */
package util

import android.content.Context
import android.content.Intent
import com.zenterex.automation.ui.AppBlockingActivity
import policy.PolicyDecision

object IntentUtil {

    /** The intent that opens [target] (the block screen) with the decision's message. */
    @JvmStatic
    fun buildIntent(context: Context, target: Class<*>, reason: PolicyDecision): Intent =
        Intent(context, target)
            .putExtra(AppBlockingActivity.EXTRA_MESSAGE, reason.message.message)
            .putExtra("blocking_reason", reason.reason.name)
}
