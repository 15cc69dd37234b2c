package app.activation

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.google.android.material.snackbar.Snackbar
import com.zenterex.automation.R
import com.zenterex.automation.license.LicenseManager
import com.zenterex.automation.ui.AppBlockingActivity
import com.zenterex.automation.ui.LicenseSplashActivity
import app.license.AutomationState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Re-validates the license off the main thread (syncing with the server when a server is
 * configured and the device is online), re-enables the controls, then either stays blocked,
 * switches to another block screen or returns to the splash screen.
 */
suspend fun AppBlockingActivity.blockingStatusCoroutine(message: CharSequence) {
    val status = withContext(Dispatchers.IO) {
        val manager = LicenseManager.getInstance(this@blockingStatusCoroutine.applicationContext)
        var isOnline = false
        if ("https://license-server.example/api".trim().isNotEmpty()) {
            // Online means an active network with Wi-Fi, cellular or Ethernet transport.
            val connectivityManager = this@blockingStatusCoroutine
                .getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (connectivityManager != null) {
                val activeNetwork = connectivityManager.activeNetwork
                if (activeNetwork != null) {
                    val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
                    isOnline = capabilities != null && (
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                        )
                }
            }
        }
        if (isOnline) manager.syncWithServerOnResume() else manager.validate()
    }
    binding.messageView.isEnabled = true
    binding.actionButton.isEnabled = true
    binding.messageView.text = message
    when {
        AutomationState.isServiceLock(status) -> {
            if (serviceLock) {
                AutomationState.clearServiceLock()
                showServiceLock()
            }
            Snackbar.make(binding.rootView, R.string.license_still_blocked, Snackbar.LENGTH_LONG)
                .show()
        }
        AutomationState.isPolicyBlock(status) -> {
            AutomationState.clearPolicy()
            AutomationState.launchBlockScreen(this, status)
            finish()
        }
        else -> {
            // Otherwise return to the splash screen in a fresh task.
            AutomationState.clearPolicy()
            AutomationState.clearStatus()
            startActivity(Intent(this, LicenseSplashActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            })
            finish()
        }
    }
}
