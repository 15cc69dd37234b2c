/*
 * Revalidates the licence with the server on the IO dispatcher. Back on the caller's context, it
 * opens the block screen or the restore screen.
 */
package app.activation

import app.license.AutomationState
import com.zenterex.automation.ui.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Background licence revalidation once MainActivity runs. */
object StartupRouter {

    /**
     * Asks the licence server (off the main thread), then routes the answer as
     * MainActivity.routeIfLicenseBlocked does (blocked covers the policy blocks too).
     */
    suspend fun checkAuthoritativeAfterRuntimeStart(activity: MainActivity) {
        // Only the server call runs on IO; the screens below are started from the caller's
        // dispatcher.
        val status = withContext(Dispatchers.IO) {
            activity.licenseManager.syncWithServerOnResume()
        }
        when {
            // Blocked is tested first. Any status in neither group, licensed ones included, leaves
            // the current screen as it is.
            AutomationState.isBlockedStatus(status) -> AutomationState.showBlockedStatus(activity, status)
            AutomationState.isRestoreStatus(status) -> AutomationState.showRestoreStatus(activity, status)
        }
    }
}
