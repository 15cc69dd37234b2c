/*
 * Keeps the licence gate's state in atomic flags shared across the process's threads, and opens
 * the block, activation and restore screens. Each launcher sets its flag before starting its
 * screen, and the lockout launchers also store lockStatus, which showLockout falls back on when
 * called without a status. isLicensed reads the flags together with the local licence check, so
 * any flag that is set denies automation. The clear methods each reset a different subset:
 * clearStatus is the widest, but policyBlocked and restoreActive are reset only by clearPolicy and
 * markActivationDone.
 */
package app.license

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.zenterex.automation.R
import com.zenterex.automation.license.LicenseManager
import com.zenterex.automation.license.model.LicenseStatus
import com.zenterex.automation.service.AutomationForegroundService
import com.zenterex.automation.ui.ActivationActivity
import com.zenterex.automation.ui.AppBlockingActivity
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Process-wide licence gate state and the screens it opens.
 *
 * Status groups: DeviceRevoked is the service lock (an admin stop); SecurityBlocked and
 * TimeTampered are policy blocks; both groups are "blocked" and go to the block screen.
 * ActivationServerRequired waits for a server restore on the activation screen. Every other
 * denying status (TrialExpired, LicenseExpired, TrialAlreadyUsed, InvalidActivation,
 * NetworkRequiredForRestore, ...) is routed to the activation screen by the caller.
 */
object AutomationState {

    /** A block screen (or the activation screen as service lock) holds the app. */
    @JvmField val lockoutActive = AtomicBoolean(false)

    /** The activation screen waits for a server restore. */
    @JvmField val restoreActive = AtomicBoolean(false)

    /** The last enforcement check found automation not allowed. */
    @JvmField val licenseExpired = AtomicBoolean(false)

    /** The last enforcement check found the device revoked. */
    @JvmField val deviceRevoked = AtomicBoolean(false)

    /** A version policy decision blocks the app (set through [refresh]). */
    private val policyBlocked = AtomicBoolean(false)

    /** The status the lockout was shown for, re-shown by [showLockout]. */
    @Volatile private var lockStatus: LicenseStatus? = null

    /**
     * Returns the object itself, for callers that want an instance rather than the static members.
     */
    val instance: AutomationState get() = this

    /** A version policy decision blocks the app: remember it and stop the automation. */
    fun refresh(context: Context) {
        // policyBlocked stays set until clearPolicy is called, and isLicensed returns false in the
        // meantime.
        policyBlocked.set(true)
        disableAutomation(context)
    }

    @JvmStatic
    fun isServiceLock(status: LicenseStatus): Boolean = status is LicenseStatus.DeviceRevoked

    @JvmStatic
    fun isPolicyBlock(status: LicenseStatus): Boolean =
        status is LicenseStatus.SecurityBlocked || status is LicenseStatus.TimeTampered

    /**
     * For example, DeviceRevoked and TimeTampered count as blocked, while ActivationServerRequired
     * and TrialExpired do not.
     */
    @JvmStatic
    fun isBlockedStatus(status: LicenseStatus): Boolean = isServiceLock(status) || isPolicyBlock(status)

    @JvmStatic
    fun isRestoreStatus(status: LicenseStatus): Boolean = status is LicenseStatus.ActivationServerRequired

    /**
     * Main-thread safe: the local licence check plus the last enforcement and policy results. It never
     * begins a trial: on the main thread validate() cannot ask the server whether this device had one,
     * so a device with neither an install record nor a stored licence is not licensed here.
     */
    @JvmStatic
    fun isLicensed(context: Context): Boolean {
        val manager = LicenseManager.getInstance(context.applicationContext)
        // The flag and pref checks come first, so validate() runs only when none of them has
        // already decided the result.
        return !policyBlocked.get() && !licenseExpired.get() && !deviceRevoked.get() &&
            (manager.prefs.installAt != null || manager.prefs.isLicensed) &&
            manager.validate().allowsAutomationFeatures
    }

    @JvmStatic
    fun showBlockedStatus(context: Context, status: LicenseStatus) = launchBlockScreen(context, status)

    @JvmStatic
    fun launchBlockScreen(context: Context, status: LicenseStatus) {
        // lockStatus is stored before the screen starts, so a later showLockout(context, null)
        // shows this status again.
        lockStatus = status
        lockoutActive.set(true)
        start(context, blockIntent(context, status, false))
    }

    /** The block screen in service-lock mode: its re-check may hand over to the activation screen. */
    @JvmStatic
    fun launchStatusScreen(context: Context, status: LicenseStatus) {
        lockStatus = status
        lockoutActive.set(true)
        // Differs from launchBlockScreen only in passing true for the service-lock extra.
        start(context, blockIntent(context, status, true))
    }

    /** Shows the lockout again: the block screen for a blocked status, else the activation screen as the lock. */
    @JvmStatic
    fun showLockout(context: Context, status: LicenseStatus?) {
        // A given status takes priority over the stored one. With neither, the block screen opens
        // with a null status, which shows the status_trial_expired message and a null
        // license_status extra.
        val shown = status ?: lockStatus
        if (shown != null && !isBlockedStatus(shown)) {
            // A status that is not blocked, such as LicenseExpired, goes to the activation screen,
            // and showLockScreen stores it as lockStatus.
            showLockScreen(context, shown)
            return
        }
        // On the blocked path lockStatus is not updated, so the stored status stays whatever the
        // last launcher wrote.
        lockoutActive.set(true)
        start(context, blockIntent(context, shown, false))
    }

    @JvmStatic
    fun showRestoreStatus(context: Context, status: LicenseStatus) {
        // Only restoreActive is set; lockoutActive and lockStatus stay as they are.
        restoreActive.set(true)
        start(context, Intent(context, ActivationActivity::class.java)
            .putExtra("license_status", status::class.java.simpleName)
            .putExtra("awaiting_server_restore", true))
    }

    /**
     * A null status is shown as ActivationServerRequired.
     */
    @JvmStatic
    fun showRestore(context: Context, status: LicenseStatus?) =
        showRestoreStatus(context, status ?: LicenseStatus.ActivationServerRequired)

    /** The activation screen as the service lock: its back action returns here while it is the task root. */
    @JvmStatic
    fun showLockScreen(context: Context, status: LicenseStatus) {
        lockStatus = status
        lockoutActive.set(true)
        // awaiting_server_restore is true only for NetworkRequiredForRestore.
        start(context, Intent(context, ActivationActivity::class.java)
            .putExtra("opened_from_service_lock", true)
            .putExtra("license_status", status::class.java.simpleName)
            .putExtra("awaiting_server_restore", status is LicenseStatus.NetworkRequiredForRestore))
    }

    /** From a receiver: the activation screen in a new task. */
    @JvmStatic
    fun showActivation(context: Context) {
        // Adds FLAG_ACTIVITY_NEW_TASK whatever the context, and sets none of the gate flags.
        context.startActivity(Intent(context, ActivationActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    @JvmStatic
    fun markActivationDone() {
        // Clears only the restore flag; a pending lockout stays in place.
        restoreActive.set(false)
    }

    /** Activation succeeded: no lock is pending and the last enforcement result no longer holds. */
    @JvmStatic
    fun clearPendingLock() {
        // policyBlocked and restoreActive are left as they are.
        clearStatus()
    }

    @JvmStatic
    fun dismissLock() {
        // lockStatus is kept, so showLockout called without a status can still show it again.
        lockoutActive.set(false)
    }

    /** The block screen hands its service lock over to the activation screen. */
    @JvmStatic
    fun clearServiceLock() = dismissLock()

    @JvmStatic
    fun clearPolicy() {
        // Only this method resets the flag that refresh sets.
        policyBlocked.set(false)
    }

    @JvmStatic
    fun clearStatus() {
        lockStatus = null
        lockoutActive.set(false)
        licenseExpired.set(false)
        deviceRevoked.set(false)
    }

    /** Stops the automation service; the automation setting stays as it is. */
    @JvmStatic
    fun pauseAutomation() {
        // Does nothing when LicenseEnforcement holds no application context.
        LicenseEnforcement.appContext?.let { disableAutomation(it) }
    }

    @JvmStatic
    fun disableAutomation(context: Context) {
        // Used by refresh and pauseAutomation. Stopping a service that is not running has no
        // effect.
        context.stopService(Intent(context, AutomationForegroundService::class.java))
    }

    /** The message the block screen shows for [status]. */
    @JvmStatic
    fun statusMessage(context: Context, status: LicenseStatus?): String = context.getString(
        when (status) {
            is LicenseStatus.DeviceRevoked -> R.string.status_device_revoked
            is LicenseStatus.SecurityBlocked -> R.string.status_security_blocked
            is LicenseStatus.TimeTampered -> R.string.status_time_tampered
            is LicenseStatus.LicenseExpired -> R.string.status_license_expired
            is LicenseStatus.TrialAlreadyUsed -> R.string.status_trial_already_used
            is LicenseStatus.NetworkRequiredForRestore -> R.string.status_network_required
            else -> R.string.status_trial_expired
        }
    )

    /**
     * statusMessage maps null and every unlisted status, such as InvalidActivation or
     * TrialExpired, to status_trial_expired. license_status carries the simple class name, or null
     * when there is no status.
     */
    private fun blockIntent(context: Context, status: LicenseStatus?, serviceLock: Boolean): Intent =
        Intent(context, AppBlockingActivity::class.java)
            .putExtra(AppBlockingActivity.EXTRA_MESSAGE, statusMessage(context, status))
            .putExtra(AppBlockingActivity.EXTRA_SERVICE_LOCK, serviceLock)
            .putExtra("license_status", status?.let { it::class.java.simpleName })

    private fun start(context: Context, intent: Intent) {
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK, so the flag is added there.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
