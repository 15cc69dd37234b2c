/*
 * Tests the PIN lock screen with a running trial and the PIN 1234 stored the way the settings save
 * it. Digits are entered by clicking the digit keys from the binding. After four digits the screen
 * either shows an error and clears the input, or unlocks. When the lock is started with a
 * forward_target, the right PIN opens that target and passes on the licence extras.
 */
package com.zenterex.automation.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import app.applock.AppLockManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LockActivityTest {

    @Before
    public void setUp() {
        MainActivityTest.startTrial();
        MainActivityTest.setPin("1234");
    }

    /**
     * Each character's offset from '0' is used as the index into digitKeys, so only the characters
     * 0 to 9 may be passed.
     */
    private static void type(LockActivity lock, String digits) {
        for (char digit : digits.toCharArray()) {
            lock.binding.digitKeys[digit - '0'].performClick();
        }
    }

    @Test
    public void wrongPinShowsErrorAndClearsAndBackspaceRemovesLastDigit() {
        LockActivity lock = Robolectric.setupActivity(LockActivity.class);
        // Four wrong digits show the error, empty the display and keep the screen open and locked.
        type(lock, "1243");
        assertEquals(View.VISIBLE, lock.binding.errorText.getVisibility());
        assertEquals("", lock.binding.pinDisplay.getText().toString());
        assertFalse(lock.isFinishing());
        assertTrue(AppLockManager.forContext(lock).isLocked());

        // Typing again hides the error, and backspace removes only the last digit from both the
        // buffer and the display.
        type(lock, "12");
        lock.binding.backspaceKey.performClick();
        assertEquals("1", lock.pinInput.toString());
        assertEquals(1, lock.binding.pinDisplay.getText().length());
        assertEquals(View.GONE, lock.binding.errorText.getVisibility());
    }

    @Test
    public void startedBySplashForwardsToTargetWithLicenceExtras() {
        // This is what the splash sends when a PIN is set. The right PIN starts the target with
        // the same license_status and awaiting_server_restore extras, finishes the lock and
        // unlocks it.
        Intent fromSplash = new Intent(RuntimeEnvironment.getApplication(), LockActivity.class)
                .putExtra("forward_target", ActivationActivity.class)
                .putExtra("license_status", "TrialExpired")
                .putExtra("awaiting_server_restore", false);
        LockActivity lock = Robolectric.buildActivity(LockActivity.class, fromSplash).setup().get();
        type(lock, "1234");

        Intent next = shadowOf(lock).getNextStartedActivity();
        assertEquals(ActivationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("TrialExpired", next.getStringExtra("license_status"));
        assertTrue(next.hasExtra("awaiting_server_restore"));
        assertTrue(lock.isFinishing());
        assertFalse(AppLockManager.forContext(lock).isLocked());
    }
}
