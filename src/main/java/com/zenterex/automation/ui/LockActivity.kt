/*
 * Collects a fixed-length PIN from the digit keys and compares its salted hash with the one stored
 * in the app-lock preferences. Each tap goes through onDigit, which appends the digit, redraws the
 * dots and calls checkPin as soon as the length reaches state. A match sets the lock manager's
 * unlocked flag and hands over to onUnlocked. A miss shows the error and clears the input. The
 * backspace key gets an ActionClickListener built with this activity.
 */
package com.zenterex.automation.ui

import android.content.Intent
import android.os.Bundle
import android.util.Base64
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.activation.ActionClickListener
import app.applock.AppLockManager
import app.blocking.LockBinding

/**
 * The app-lock PIN screen. MainActivity starts it for a result (RESULT_OK once unlocked; back
 * returns no result). The splash starts it with "forward_target": once unlocked, that activity is
 * started with the licence extras the splash passed, and this screen closes.
 */
class LockActivity : AppCompatActivity() {

    lateinit var binding: LockBinding

    @JvmField
    val pinInput = StringBuilder()

    private lateinit var appLock: AppLockManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appLock = AppLockManager.forContext(this)
        binding = LockBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The index in digitKeys is the digit, so key 0 types '0' and key 7 types '7'; the list
        // order must match the digits.
        binding.digitKeys.forEachIndexed { digit, key ->
            key.setOnClickListener { onDigit('0' + digit) }
        }
        binding.backspaceKey.setOnClickListener(ActionClickListener(0, this))
        updatePinDisplay()
    }

    fun onDigit(digit: Char) {
        // Taps after the PIN is full are ignored, so checkPin runs once per complete entry.
        if (pinInput.length >= state) return
        // A new digit hides the error left by the previous wrong attempt.
        binding.errorText.visibility = View.GONE
        pinInput.append(digit)
        updatePinDisplay()
        if (pinInput.length == state) checkPin()
    }

    fun updatePinDisplay() {
        // Draws one dot per entered digit, so three digits show three dots; the digits themselves
        // are never drawn.
        binding.pinDisplay.text = "\u25CF".repeat(pinInput.length)
    }

    private fun checkPin() {
        val prefs = appLock.lockPrefs
        val hash = prefs.getString("pin_hash", null)
        val salt = Base64.decode(prefs.getString("pin_salt", "") ?: "", Base64.NO_WRAP)
        // The entered digits are hashed with the stored salt and compared as strings with the
        // stored hash; with no stored hash nothing can match and the screen stays locked.
        if (hash != null && AppLockManager.hashPin(pinInput.toString(), salt) == hash) {
            appLock.unlocked = true
            onUnlocked()
        } else {
            binding.errorText.visibility = View.VISIBLE
            // Clearing the input lets the next attempt start again from the first digit.
            pinInput.setLength(0)
            updatePinDisplay()
        }
    }

    private fun onUnlocked() {
        @Suppress("DEPRECATION")
        val target = intent.getSerializableExtra("forward_target") as? Class<*>
        if (target != null) {
            val source = intent
            startActivity(Intent(this, target).apply {
                addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                // Each extra is copied only when present, so the target can tell an absent value
                // from a default one.
                if (source.hasExtra("license_status")) {
                    putExtra("license_status", source.getStringExtra("license_status"))
                }
                if (source.hasExtra("awaiting_server_restore")) {
                    putExtra("awaiting_server_restore", source.getBooleanExtra("awaiting_server_restore", false))
                }
            })
        } else {
            setResult(RESULT_OK)
        }
        // The screen finishes in both branches, so it does not stay on the back stack once
        // unlocked.
        finish()
    }

    companion object {
        /** Digits in the app-lock PIN (the name is the one ActionClickListener reads). */
        const val state = 4
    }
}
