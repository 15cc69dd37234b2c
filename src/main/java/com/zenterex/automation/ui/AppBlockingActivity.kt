/*
 * Shows the block message and lets the user ask for a new licence check. onCreate reads the
 * message and the service-lock flag from the starting intent, and falls back to the still-blocked
 * string when no message was given. The button runs blockingStatusCoroutine with that same message
 * in the activity's lifecycle scope, so the check stops if the activity is destroyed.
 * versionBadgeCoroutine starts as soon as the screen is created, independent of the button.
 * showServiceLock and readVersionName are public, so code outside this class can call them.
 */
package com.zenterex.automation.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.activation.blockingStatusCoroutine
import app.activation.versionBadgeCoroutine
import blockinglayout.BlockingBinding
import com.zenterex.automation.R
import kotlinx.coroutines.launch

/**
 * The licence / policy block screen: shows the decision's or the status's message; its action
 * re-checks the licence. In service-lock mode a re-check that still finds the lock opens the
 * activation screen as the lock.
 */
class AppBlockingActivity : AppCompatActivity() {

    lateinit var binding: BlockingBinding
    /**
     * Set from EXTRA_SERVICE_LOCK in onCreate, and false when the intent has no such extra.
     */
    var serviceLock = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = BlockingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        serviceLock = intent.getBooleanExtra(EXTRA_SERVICE_LOCK, false)
        val message: CharSequence = intent.getStringExtra(EXTRA_MESSAGE)
            ?: getString(R.string.license_still_blocked)
        binding.messageView.text = message
        binding.actionButton.setOnClickListener {
            // Both views are disabled before the launch, so a second tap cannot start another
            // check while one runs; nothing in this class enables them again.
            binding.messageView.isEnabled = false
            binding.actionButton.isEnabled = false
            lifecycleScope.launch { blockingStatusCoroutine(message) }
        }
        lifecycleScope.launch { versionBadgeCoroutine() }
    }

    /** Opens the activation screen as the service lock for the status this screen shows. */
    fun showServiceLock() {
        // The status extra is passed on as it was received, and is null when the starting intent
        // had none.
        startActivity(Intent(this, ActivationActivity::class.java)
            .putExtra("opened_from_service_lock", true)
            .putExtra("license_status", intent.getStringExtra("license_status")))
    }

    /**
     * Gives null when the package lookup throws, so callers must handle a missing version.
     */
    fun readVersionName(): String? =
        try {
            packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: Exception) {
            null
        }

    companion object {
        const val EXTRA_MESSAGE = "block_message"
        const val EXTRA_SERVICE_LOCK = "service_lock"
    }
}
