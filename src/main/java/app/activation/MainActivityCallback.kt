package app.activation

import android.provider.Settings
import androidx.activity.result.ActivityResultCallback
import com.zenterex.automation.R
import com.zenterex.automation.service.AutomationForegroundService
import com.zenterex.automation.ui.MainActivity
import app.util.ServiceUtil
import app.license.AutomationState

/**
 * Activity-result callback shared by two launchers, split by [kind] (0 permission request, otherwise activation).
 */
class MainActivityCallback(
    private val kind: Int,
    private val owner: AutomationSettingsFragment,
) : ActivityResultCallback<Any> {

    override fun onActivityResult(result: Any) {
        when (kind) {
            0 -> {
                owner.refreshPermissionState()
                if (AutomationState.isLicensed(owner.requireContext()) &&
                    owner.getPrefs().isAutomationEnabled &&
                    !ServiceUtil.isServiceRunning(owner.requireContext())
                ) {
                    AutomationForegroundService.startService(owner.requireContext().applicationContext)
                }
                if (AutomationState.isLicensed(owner.requireContext()) &&
                    !Settings.canDrawOverlays(owner.requireContext())
                ) {
                    owner.requestOverlayPermission()
                }
            }
            else -> {
                val activity = owner.activity as? MainActivity ?: return

                if (!AutomationState.isLicensed(activity)) {
                    val status = activity.licenseManager.validate()
                    if (AutomationState.isPolicyBlock(status)) {
                        AutomationState.launchBlockScreen(activity, status)
                    }
                } else {
                    activity.binding.bottomNavigation.selectedItemId = R.id.navigation_settings
                    activity.showFragment(activity.firstFragment)
                }
            }
        }
    }
}
