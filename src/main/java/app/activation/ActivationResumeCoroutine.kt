@file:JvmName("ActivationResumeCoroutine")

package app.activation

import com.zenterex.automation.license.model.LicenseStatus
import com.zenterex.automation.ui.ActivationActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Re-validates off the main thread and proceeds once the license allows automation features. */
suspend fun ActivationActivity.activationResumeCoroutine() {
    val status = withContext(Dispatchers.IO) { licenseManager.validate() }
    if (status is LicenseStatus.Licensed && status.allowsAutomationFeatures) {
        ActivationActivity.proceedAfterActivation(this)
    }
}
