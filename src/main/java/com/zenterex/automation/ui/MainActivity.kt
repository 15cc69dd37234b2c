/*
 * Hosts the three main fragments behind two gates: a license check on create and on every resume,
 * and an app lock that hides the content and opens LockActivity for a result. Three flags
 * coordinate these steps. lockLaunched stops a second lock screen and keeps the stop and leave
 * hooks from relocking while the lock is open. contentInitialized lets navigation setup run once,
 * whether from onCreate or the lock result. revalidationStarted limits the background check to
 * once per instance.
 */
package com.zenterex.automation.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.activation.StartupRouter
import app.applock.AppLockManager
import com.zenterex.automation.R
import com.zenterex.automation.license.LicenseManager
import kotlinx.coroutines.launch
import app.license.AutomationState
import mainlayout.MainBinding
import app.activation.AutomationSettingsFragment
import app.activation.LogFragment
import app.activation.MainActivityExitHandler
import app.activation.ServiceSettingsFragment

class MainActivity : AppCompatActivity() {

    /**
     * This field is left unset when onCreate routes away on a blocked status. Later reads of
     * binding.root in onResume are guarded by contentInitialized.
     */
    lateinit var binding: MainBinding
    lateinit var appLock: AppLockManager
    lateinit var licenseManager: LicenseManager

    private var lockLaunched = false
    private var revalidationStarted = false
    private var contentInitialized = false
    /**
     * Created once per activity instance, and only defaultFragment is shown directly here.
     */
    val firstFragment = AutomationSettingsFragment()
    val defaultFragment = LogFragment()
    val lastFragment = ServiceSettingsFragment()

    /**
     * Registered as a property initializer so registration happens before the activity starts, as
     * the Activity Result API requires.
     */
    private val lockLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        // The lock is closed again: from now on leaving the app locks it, and onResume revalidates.
        lockLaunched = false
        // Only RESULT_OK reveals the content. Any other result, such as leaving the lock screen
        // without unlocking, finishes this activity.
        if (result.resultCode == RESULT_OK) {
            // A null state is passed here, so after unlocking the log fragment is always shown and
            // selected.
            initBottomNavigation(null)
        } else {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The managers are set before anything that calls routeIfLicenseBlocked or reads appLock.
        appLock = AppLockManager.forContext(this)
        licenseManager = LicenseManager.getInstance(this)

        super.onCreate(savedInstanceState)

        // Blocked: routing already happened, the binding is not inflated.
        if (routeIfLicenseBlocked()) return

        // The content is inflated but kept invisible, so initBottomNavigation has a root to reveal
        // once the lock result arrives.
        if (appLock.isLocked()) {
            lockLaunched = true
            binding = MainBinding.inflate(layoutInflater)
            setContentView(binding.root)
            // Hide content until the lock screen is passed
            binding.root.visibility = View.INVISIBLE
            lockLauncher.launch(
                Intent(this, LockActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                },
            )
            return
        }

        binding = MainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        initBottomNavigation(savedInstanceState)
    }

    fun initBottomNavigation(savedInstanceState: Bundle?) {
        // Both onCreate and the lock result call this method, and the guard makes the setup happen
        // only once.
        if (contentInitialized) return
        contentInitialized = true
        binding.root.visibility = View.VISIBLE
        binding.bottomNavigation.setOnItemSelectedListener(MainActivityExitHandler(this))
        binding.bottomNavigation.setOnItemReselectedListener(MainActivityExitHandler(this))

        // On a fresh start the log fragment is added. On recreation the fragment manager has
        // already restored the fragment, so only the selected tab is synced: a restored
        // ServiceSettingsFragment selects navigation_service_settings, and a null or other
        // fragment selects the log tab.
        if (savedInstanceState == null) {
            showFragment(defaultFragment)
            binding.bottomNavigation.selectedItemId = R.id.navigation_log
        } else {
            val current = supportFragmentManager.findFragmentById(R.id.content)
            val navId = when (current) {
                is AutomationSettingsFragment -> R.id.navigation_settings
                is ServiceSettingsFragment -> R.id.navigation_service_settings
                else -> R.id.navigation_log
            }
            binding.bottomNavigation.selectedItemId = navId
        }
    }

    /**
     * Validates synchronously on the calling thread. It returns true once it has handed off to a
     * blocked or restore screen, and it does not finish this activity itself.
     */
    fun routeIfLicenseBlocked(): Boolean {
        val status = licenseManager.validate()
        if (AutomationState.isBlockedStatus(status)) {
            AutomationState.showBlockedStatus(this, status)
            return true
        }
        if (AutomationState.isRestoreStatus(status)) {
            AutomationState.showRestoreStatus(this, status)
            return true
        }
        return false
    }

    // Starts background revalidation once, unless lockout or restore is active.
    fun revalidateLicense() {
        if (revalidationStarted
            || AutomationState.lockoutActive.get()
            || AutomationState.restoreActive.get()
        ) return
        // This flag is never reset, so a later resume never starts a second check.
        revalidationStarted = true
        lifecycleScope.launch {
            StartupRouter.checkAuthoritativeAfterRuntimeStart(this@MainActivity)
        }
    }

    fun showFragment(fragment: Fragment) {
        // replace removes whatever fragment is in R.id.content. commit is asynchronous, so the
        // swap happens after this call returns.
        supportFragmentManager.beginTransaction()
            .replace(R.id.content, fragment)
            .commit()
    }

    override fun onResume() {
        super.onResume()
        // When a lockout or restore flag is already set, the activity finishes without routing.
        if (AutomationState.lockoutActive.get() || AutomationState.restoreActive.get()) {
            finish()
            return
        }
        if (routeIfLicenseBlocked()) return

        if (appLock.isLocked()) {
            // Hide content while locked
            if (contentInitialized) binding.root.visibility = View.INVISIBLE
            // A lock screen is launched only if none is already in flight.
            if (!lockLaunched && appLock.isLocked() && !lockLaunched) {
                lockLaunched = true
                lockLauncher.launch(
                    Intent(this, LockActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    },
                )
            }
        } else {
            if (contentInitialized) binding.root.visibility = View.VISIBLE
            // Revalidation runs in the background.
            if (!lockLaunched) revalidateLicense()
        }
    }

    override fun onStop() {
        super.onStop()
        // When a PIN exists, leaving the app clears the unlocked state so the next resume asks
        // again. The lockLaunched check keeps the lock screen's own appearance from clearing it.
        if (!AutomationState.restoreActive.get()
			&& !AutomationState.lockoutActive.get()
			&& !lockLaunched && appLock.hasPin()) {
            appLock.unlocked = false
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // This applies the same relock rule as onStop, here triggered when the user chooses to
        // leave the app.
        if (!AutomationState.restoreActive.get()
			&& !AutomationState.lockoutActive.get()
			&& !lockLaunched && appLock.hasPin()) {
            appLock.unlocked = false
        }
    }

}
