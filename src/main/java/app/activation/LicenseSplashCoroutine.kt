package app.activation

import android.util.Log
import com.zenterex.automation.license.LicenseManager
import com.zenterex.automation.ui.LicenseSplashActivity
import app.license.AutomationState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Off-thread launch validation + navigation. Exceptions are only logged; the last
 * resort opens the main screen. Cancellation (the splash was destroyed) ends the check.
 */
suspend fun LicenseSplashActivity.licenseSplashCoroutine() {
    try {
        checkLicenseAndNavigate()
        return
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        Log.e("LicenseSplash", "Startup gate failed \u2014 continuing with license only", e)
    }
    // Fallback when the startup gate throws: validate the license only.
    try {
        val status = withContext(Dispatchers.IO) {
            val appContext  = applicationContext
            val manager     = LicenseManager.getInstance(appContext)
            val validation  = manager.validateForLaunch()
            if (!validation.allowsAutomationFeatures) {
                AutomationState.disableAutomation(appContext)
            }
            validation
        }
        navigateByStatus(status)
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        Log.e("LicenseSplash", "License fallback failed \u2014 opening main", e)
        openMainActivity()
    }
}
