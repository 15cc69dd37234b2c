/*
 * Acts as the launch gate. It builds a splash label, then stops early if a lockout or restore flag
 * is already set, and otherwise starts a coroutine in the lifecycle scope. checkLicenseAndNavigate
 * evaluates a protection policy and license validation off the main thread, then hands off to a
 * redirect, blocked, restore, lock, main or activation screen. Every path that starts another
 * screen also finishes this activity without an animation, and a failed splash build falls
 * straight through to MainActivity.
 */
package com.zenterex.automation.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBindings
import app.applock.AppLockManager
import com.zenterex.automation.license.LicenseManager
import com.zenterex.automation.license.model.LicenseStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.license.AutomationState
import policy.PolicyDecision
import policy.PolicyRedirect
import splashlayout.SplashBinding
import util.IntentUtil
import app.activation.licenseSplashCoroutine

class LicenseSplashActivity : AppCompatActivity() {

    lateinit var binding: SplashBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any exception while inflating or binding skips every lockout, restore and license check
        // below and goes straight to MainActivity.
        try {
            val view = layoutInflater.inflate(2131427358, null, false)
            // findChildViewById yields null when the label is absent, and that null is turned into
            // an exception so the catch below handles it.
            val label = ViewBindings.findChildViewById<TextView>(view, 2131231194)
                ?: throw NullPointerException(
                    "Missing required view with ID: " + view.resources.getResourceName(2131231194),
                )
            // If the inflated root is not a FrameLayout, the ClassCastException is caught by the
            // same handler.
            val layout = view as FrameLayout
            binding = SplashBinding(layout, label)
            setContentView(layout)
            binding.splashLabel.text = getString(2131820580)
        } catch (error: Exception) {
            Log.e("LicenseSplash", "Splash UI failed \u2014 opening main", error)
            openMainActivity()
            // Returning here keeps the lockout and restore checks from running on an activity that
            // is already finishing.
            return
        }

        // Lockout still active: show it instead of routing.
        if (AutomationState.lockoutActive.get()) {
            AutomationState.showLockout(this, null)
            finishWithoutAnimation()
            return
        }
        // Pending restore: show it instead of routing.
        if (AutomationState.restoreActive.get()) {
            AutomationState.showRestore(this, null)
            finishWithoutAnimation()
            return
        }

        // The coroutine is tied to lifecycleScope, so it is cancelled if the activity is destroyed
        // first.
        lifecycleScope.launch { licenseSplashCoroutine() }
    }

    /**
     * Must run inside a coroutine. Both blocking calls run on Dispatchers.IO, and each withContext
     * resumes on the caller's dispatcher, so startActivity and finish run back on the original
     * context.
     */
    suspend fun checkLicenseAndNavigate() {
        // The protection check runs first; a redirect never reaches license validation.
        val decision = withContext(Dispatchers.IO) {
            PolicyDecision.evaluate(this@LicenseSplashActivity)
        }
        if (decision is PolicyRedirect) {
            startActivity(IntentUtil.buildIntent(this, decision.target, decision.reason))
            finishWithoutAnimation()
            return
        }

        // Validation runs only after the policy did not redirect. A blocked status is checked
        // before restore, so a status matching both shows the blocked screen.
        val status = withContext(Dispatchers.IO) {
            LicenseManager.getInstance(this@LicenseSplashActivity).validate()
        }

        if (AutomationState.isBlockedStatus(status)) {
            AutomationState.showBlockedStatus(this, status)
            finishWithoutAnimation()
            return
        }

        if (AutomationState.isRestoreStatus(status)) {
            AutomationState.showRestoreStatus(this, status)
            finishWithoutAnimation()
            return
        }

        navigateByStatus(status)
    }

    fun navigateByStatus(status: LicenseStatus) {
        // Repeat the blocked and restore checks before routing
        if (AutomationState.isBlockedStatus(status)) {
            AutomationState.showBlockedStatus(this, status)
            finishWithoutAnimation()
            return
        }
        if (AutomationState.isRestoreStatus(status)) {
            AutomationState.showRestoreStatus(this, status)
            finishWithoutAnimation()
            return
        }

        // For example, TrialActive with a future expiry targets MainActivity, while TrialExpired
        // targets ActivationActivity.
        val target: Class<*> = if (status.allowsAppAccess) MainActivity::class.java
        else ActivationActivity::class.java

        // When the app lock is engaged, LockActivity receives the intended destination class under
        // forward_target, and the license extras are added only when access is denied.
        val intent = if (AppLockManager.forContext(this).isLocked()) {
            Intent(this, LockActivity::class.java).apply {
                putExtra("forward_target", target)
                addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                if (!status.allowsAppAccess) {
                    // This is the status class's simple name, such as TrialExpired.
                    // awaiting_server_restore is true only for NetworkRequiredForRestore.
                    putExtra("license_status", status::class.java.simpleName)
                    putExtra("awaiting_server_restore", status is LicenseStatus.NetworkRequiredForRestore)
                }
            }
        } else {
            if (status.allowsAppAccess) Intent(this, MainActivity::class.java)
            else Intent(this, ActivationActivity::class.java).apply {
                putExtra("license_status", status::class.java.simpleName)
                putExtra("awaiting_server_restore", status is LicenseStatus.NetworkRequiredForRestore)
            }
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)

        startActivity(intent)
        finishWithoutAnimation()
    }

    fun finishWithoutAnimation() {
        // finish comes first, and overridePendingTransition(0, 0) then suppresses the exit
        // animation.
        finish()
        @Suppress("DEPRECATION")
        overridePendingTransition(0, 0)
    }

    fun openMainActivity() {
        try {
            startActivity(Intent(this, MainActivity::class.java).apply {
                // NEW_TASK with CLEAR_TASK starts MainActivity in a fresh task with nothing
                // beneath it. If the start throws, the error is logged and the splash still
                // finishes.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            })
        } catch (error: Exception) {
            Log.e("LicenseSplash", "Could not open MainActivity", error)
        }
        finishWithoutAnimation()
    }

}
