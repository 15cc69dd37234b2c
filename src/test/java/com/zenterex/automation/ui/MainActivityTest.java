/*
 * Tests MainActivity's bottom-navigation tabs and its app-lock handling. The public static helpers
 * startTrial, setPin and showTab are also used by other test classes. startTrial resets the
 * singletons and writes a two-day trial, so MainActivity opens without any redirect. setPin stores
 * a salted hash, so LockActivity has something to check. With a PIN set, the content root stays
 * invisible until LockActivity returns RESULT_OK, and it is hidden again after the app is stopped.
 */
package com.zenterex.automation.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import app.activation.AutomationSettingsFragment;
import app.activation.LogFragment;
import app.activation.ServiceSettingsFragment;
import app.applock.AppLockManager;
import app.license.AutomationState;
import app.license.PolicyStorage;

import com.zenterex.automation.R;
import com.zenterex.automation.license.LicenseManagerTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Fresh singletons and gate flags, and a running trial written as evaluateLicense writes it. */
    public static void startTrial() {
        // Clearing the lock-manager instance drops any PIN or unlocked state from an earlier test.
        // restoreActive is reset so no restore flow is taken as running.
        AppLockManager.instance = null;
        LicenseManagerTest.freshManager();
        AutomationState.clearStatus();
        AutomationState.clearPolicy();
        AutomationState.restoreActive.set(false);
        Context ctx = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        // The install time is now and the trial ends two days later, written to the store that the
        // licence check reads.
        new PolicyStorage(ctx, 0).prefs.edit().putLong("install_at", now)
                .putLong("trial_ends", now + TimeUnit.DAYS.toMillis(2)).apply();
    }

    /** Stores an app-lock PIN the way the service-settings save does. */
    public static void setPin(String pin) {
        // The salt is Base64-encoded with NO_WRAP, and the hash is computed by hashPin over that
        // same salt, so the lock screen's check of the typed PIN matches it.
        byte[] salt = new byte[16];
        AppLockManager.forContext(RuntimeEnvironment.getApplication()).lockPrefs.edit()
                .putString("pin_salt", Base64.encodeToString(salt, Base64.NO_WRAP))
                .putString("pin_hash", AppLockManager.hashPin(pin, salt)).apply();
    }

    /**
     * Selecting the item replaces the fragment. Idling the main looper commits that transaction
     * before the fragment in R.id.content is read back.
     */
    public static Fragment showTab(MainActivity activity, int itemId) {
        activity.binding.bottomNavigation.setSelectedItemId(itemId);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    @Before
    public void setUp() {
        startTrial();
    }

    @Test
    public void withoutPinOpensOnLogTabAndEachItemShowsItsFragment() {
        // With no PIN the screen opens on the log tab. Each navigation item then puts its own
        // fragment into the content container.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof LogFragment);
        assertTrue(showTab(activity, R.id.navigation_settings) instanceof AutomationSettingsFragment);
        assertTrue(showTab(activity, R.id.navigation_service_settings) instanceof ServiceSettingsFragment);
        assertTrue(showTab(activity, R.id.navigation_log) instanceof LogFragment);
    }

    /** With a PIN the content stays hidden behind LockActivity until the right PIN comes back. */
    @Test
    public void withPinHidesContentUntilTheLockScreenReturnsOk() {
        setPin("1234");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(View.INVISIBLE, activity.binding.root.getVisibility());
        // The lock screen is started for a result. Its intent is reused below both to build
        // LockActivity and to send the result back.
        Intent lockIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LockActivity.class.getName(), lockIntent.getComponent().getClassName());

        LockActivity lock = Robolectric.buildActivity(LockActivity.class, lockIntent).setup().get();
        for (char digit : "1234".toCharArray()) {
            lock.binding.digitKeys[digit - '0'].performClick();
        }
        assertTrue(lock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());

        // Only after RESULT_OK comes back, and the looper has run, is the root shown and the log
        // fragment present.
        shadowOf(activity).receiveResult(lockIntent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.binding.root.getVisibility());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof LogFragment);
    }

    @Test
    public void leavingTheAppWithPinLocksItAgain() {
        setPin("1234");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Intent lockIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Marking the manager as unlocked stands in for typing the PIN, before the OK result is
        // delivered.
        AppLockManager.forContext(activity).unlocked = true;
        shadowOf(activity).receiveResult(lockIntent, Activity.RESULT_OK, null);

        // Stopping the activity must lock the app again. Coming back through restart, start and
        // resume hides the content and starts the lock screen once more.
        controller.pause().stop();
        assertTrue(AppLockManager.forContext(activity).isLocked());
        controller.restart().start().resume();
        assertEquals(View.INVISIBLE, activity.binding.root.getVisibility());
        assertEquals(LockActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
