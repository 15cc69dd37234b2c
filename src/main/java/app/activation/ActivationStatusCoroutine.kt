@file:JvmName("ActivationStatusCoroutine")

package app.activation

import app.license.AutomationState
import com.zenterex.automation.license.model.LicenseStatus
import com.zenterex.automation.ui.ActivationActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads license status off-thread, then activates or navigates on the UI thread. */
suspend fun ActivationActivity.activationStatusCoroutine() {
    val status = withContext(Dispatchers.IO) { licenseManager.validate() }
    binding.textStatusMessage.text = getStatusMessage(status::class.java.simpleName)
    when {
        status is LicenseStatus.Licensed && status.allowsAutomationFeatures -> {
            ActivationActivity.proceedAfterActivation(this)
        }
        AutomationState.isServiceLock(status) && !openedFromServiceLock -> {
            AutomationState.clearStatus()
            AutomationState.launchStatusScreen(this, status)
        }
    }
}
