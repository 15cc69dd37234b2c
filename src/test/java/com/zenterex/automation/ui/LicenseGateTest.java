/*
 * End-to-end tests of the app's start path: the splash runs the policy check and then the licence
 * check on IO threads, and routes to the block screen, the activation screen, MainActivity or the
 * lock screen. State is seeded by writing the encrypted licence and policy preference files
 * directly. The device is offline by default, so no server is contacted. Because routing happens
 * off the main thread, tests poll for the next started activity with awaitStarted. Other tests
 * cover the block screen's return to the splash, an enforcement result raised by a network
 * callback, and the AutomationState predicates that decide which screen handles each
 * LicenseStatus.
 */
package com.zenterex.automation.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import app.activation.LogFragmentTest;
import app.applock.AppLockManager;
import app.license.AutomationState;
import app.license.LicenseEnforcement;
import app.license.NetworkChangeCallback;
import app.security.EncryptedPrefs;

import com.zenterex.automation.R;
import com.zenterex.automation.license.LicenseManager;
import com.zenterex.automation.license.LicenseManagerTest;
import com.zenterex.automation.license.model.LicenseStatus;
import com.zenterex.automation.service.AutomationForegroundService;
import com.zenterex.automation.sms.ReceiverTest;

import androidx.lifecycle.LifecycleOwnerKt;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;

import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

import policy.PolicyChecker;

/** The start gate (splash, policy, licence, routing), the block screen and the enforcement result. */
@RunWith(RobolectricTestRunner.class)
public class LicenseGateTest {
    /**
     * One hour in milliseconds, used to place seeded timestamps around now.
     */
    private static final long HOUR = 3_600_000L;

    private Application app;
    /**
     * A single timestamp taken in setUp, so every seeded time in a test is relative to the same
     * instant.
     */
    private long now;

    /**
     * Resets every singleton and global flag the gate reads. markActivationDone and policyReady =
     * false make each splash run the full check again instead of reusing an earlier result.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        now = System.currentTimeMillis();
        LicenseManagerTest.freshManager();
        AppLockManager.instance = null;
        AutomationState.clearStatus();
        AutomationState.clearPolicy();
        AutomationState.markActivationDone();
        PolicyChecker.policyReady = false;
        LicenseEnforcement.activityRef = null;
        // Offline: no server is asked, no restore retries.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
    }

    /**
     * The encrypted preference file that holds the licence state: install_at, trial_ends,
     * last_seen_utc and admin_device_blocked.
     */
    private SharedPreferences licence() {
        return EncryptedPrefs.open(app, "sarif_license_secure");
    }

    /** A version policy fetched earlier, cached the way checkPolicyUpdate caches it. */
    private void seedPolicyFetched() {
        // The minimum version is 1.0 and was fetched an hour ago, so the version policy lets the
        // start continue instead of asking for internet on first run.
        EncryptedPrefs.open(app, "sarif_policy_secure").edit()
                .putString("cache_min_version", "1.0").putLong("cache_version_fetch_utc", now - HOUR).commit();
    }

    /** A running trial as evaluateLicense writes it. */
    private void seedRunningTrial() {
        // The install was an hour ago and the trial ends a day from now, so the licence check
        // finds a running trial.
        licence().edit().putLong("install_at", now - HOUR).putLong("trial_ends", now + 24 * HOUR).commit();
    }

    /** Lets the main looper run until a screen was started (the work runs on IO threads). */
    private Intent awaitStarted() {
        // The loop polls for up to 20 seconds. It uses peek so the intent is not consumed, idles
        // the main looper so posted routing can run, and yields so the IO threads get time. The
        // assertion fails if nothing was started by the deadline.
        long deadline = System.currentTimeMillis() + 20_000L;
        while (shadowOf(app).peekNextStartedActivity() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull("no screen was started", started);
        return started;
    }

    private Intent startSplash() {
        // setup() takes the splash through create, start and resume, which launches the gate
        // check.
        Robolectric.buildActivity(LicenseSplashActivity.class).setup();
        return awaitStarted();
    }

    private static void assertTarget(Class<?> expected, Intent intent) {
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }

    // (a) the policy decides before the licence: a clock rolled back past last_seen_utc
    @Test
    public void rolledBackClockOpensTheBlockScreen() {
        seedPolicyFetched();
        seedRunningTrial();
        // last_seen_utc is one hour ahead of now. The clock therefore looks rolled back well
        // beyond the five-minute tolerance, and the policy blocks before the valid trial is ever
        // looked at.
        licence().edit().putLong("last_seen_utc", now + HOUR).commit();

        Intent intent = startSplash();

        assertTarget(AppBlockingActivity.class, intent);
        assertEquals("DeviceTimeSuspect", intent.getStringExtra("blocking_reason"));
        AppBlockingActivity screen = Robolectric.buildActivity(AppBlockingActivity.class, intent).setup().get();
        // The block screen shows the message text it received in the EXTRA_MESSAGE extra.
        assertEquals(intent.getStringExtra(AppBlockingActivity.EXTRA_MESSAGE), screen.binding.messageView.getText().toString());
    }

    // (b) the licence denies: a fresh install whose check finds no network
    @Test
    public void freshInstallOfflineOpensActivationWithItsMessage() {
        // No trial is seeded and the device is offline, so the licence check cannot restore from
        // the server. It sends NetworkRequiredForRestore with awaiting_server_restore set.
        seedPolicyFetched();

        Intent intent = startSplash();

        assertTarget(ActivationActivity.class, intent);
        assertEquals("NetworkRequiredForRestore", intent.getStringExtra("license_status"));
        assertTrue(intent.getBooleanExtra("awaiting_server_restore", false));
        ActivationActivity screen = Robolectric.buildActivity(ActivationActivity.class, intent).setup().get();
        assertEquals(app.getString(R.string.status_network_required),
                ((TextView) screen.findViewById(R.id.textStatusMessage)).getText().toString());
    }

    // (b) a broadcast on a fresh install with a network up begins no trial that the splash refuses
    @Test
    public void bootOnFreshInstallBeginsNoTrial() {
        seedPolicyFetched();
        ReceiverTest.saveSettings(app, true);
        // The network is switched on only for the broadcast. The boot receiver must neither write
        // install_at nor start the foreground service.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(true);

        ReceiverTest.deliver(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertFalse(licence().contains("install_at"));
        assertNull(shadowOf(app).getNextStartedService());
        // Earlier starts are discarded so the next intent seen is the one the splash opens. The
        // splash still routes to activation and writes no trial.
        shadowOf(app).clearNextStartedActivities();
        assertTarget(ActivationActivity.class, startSplash());
        assertFalse(licence().contains("install_at"));
    }

    // (c) a splash closed while its check runs opens no screen once the check ends
    @Test
    public void splashDestroyedDuringTheCheckOpensNothing() {
        seedPolicyFetched();
        seedRunningTrial();
        Job check;
        // The check's first LicenseManager.getInstance waits for this lock, so it still runs at destroy.
        LicenseManager.Companion.setInstance(null);
        synchronized (LicenseManager.Companion) {
            ActivityController<LicenseSplashActivity> splash = Robolectric.buildActivity(LicenseSplashActivity.class).setup();
            // This is the Job of the splash's lifecycle scope. The test waits for it to complete
            // before checking that no screen was started.
            check = JobKt.getJob(LifecycleOwnerKt.getLifecycleScope(splash.get()).getCoroutineContext());
            splash.destroy();
        }

        LogFragmentTest.awaitMain(check::isCompleted);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // (c) a running trial: MainActivity, or the lock screen forwarding to it when a PIN is set
    @Test
    public void runningTrialOpensMainOrTheLockForwardingToIt() {
        seedPolicyFetched();
        seedRunningTrial();

        // With no PIN the running trial routes straight to MainActivity. The second run stores a
        // PIN salt and hash, so it routes to LockActivity instead.
        assertTarget(MainActivity.class, startSplash());

        AppLockManager.forContext(app).lockPrefs.edit().putString("pin_salt", "c2FsdA==").putString("pin_hash", "x").commit();
        Intent locked = startSplash();
        assertTarget(LockActivity.class, locked);
        assertEquals(MainActivity.class, locked.getSerializableExtra("forward_target"));
        // The lock screen is told to forward to MainActivity, and no licence status extra is
        // passed, because the trial allows the start.
        assertFalse(locked.hasExtra("license_status"));
    }

    // (d) the block screen's action once its cause is gone: back to the splash
    @Test
    public void blockScreenActionReturnsToSplashOnceTheCauseIsGone() {
        seedPolicyFetched();
        seedRunningTrial();
        // The admin block flag sends the splash to the block screen and sets lockoutActive. The
        // flag is then cleared before the block screen is built, so its action finds the cause
        // gone.
        licence().edit().putBoolean("admin_device_blocked", true).commit();
        Intent intent = startSplash();
        assertTarget(AppBlockingActivity.class, intent);
        assertTrue(AutomationState.lockoutActive.get());

        licence().edit().putBoolean("admin_device_blocked", false).commit();
        AppBlockingActivity screen = Robolectric.buildActivity(AppBlockingActivity.class, intent).setup().get();
        screen.binding.actionButton.performClick();

        Intent next = awaitStarted();
        assertTarget(LicenseSplashActivity.class, next);
        // The mask checks that the CLEAR_TASK bit is set on the splash intent, whatever other
        // flags are present.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        assertFalse(AutomationState.lockoutActive.get());
        assertTrue(screen.isFinishing());
    }

    // (e) an enforcement result of DeviceRevoked (reached from a network event): the block screen
    @Test
    public void revokedEnforcementResultOpensTheBlockScreen() throws Exception {
        // Resets the static lastCheckMillis to zero through reflection, so no check time from an
        // earlier test carries over into this enforcement run.
        Field last = LicenseEnforcement.class.getDeclaredField("lastCheckMillis");
        last.setAccessible(true);
        ((AtomicLong) last.get(null)).set(0L);
        licence().edit().putBoolean("admin_device_blocked", true).commit();

        // A network becoming available runs the enforcement check. With the device blocked this
        // gives DeviceRevoked: the block screen in service-lock mode, the revoked flags set, and
        // the foreground service stopped.
        new NetworkChangeCallback(0).onAvailable(ShadowNetwork.newInstance(7));

        Intent intent = awaitStarted();
        assertTarget(AppBlockingActivity.class, intent);
        assertTrue(intent.getBooleanExtra(AppBlockingActivity.EXTRA_SERVICE_LOCK, false));
        assertEquals(app.getString(R.string.status_device_revoked), intent.getStringExtra(AppBlockingActivity.EXTRA_MESSAGE));
        assertTrue(AutomationState.deviceRevoked.get());
        assertTrue(LicenseEnforcement.isBlocking());
        assertEquals(AutomationForegroundService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void predicatesLeaveActivationStatusesToTheActivationScreen() {
        // The activation statuses, including a running trial, fall under none of the four
        // predicates, so none of them is sent to the block screen. The assertions that follow give
        // one status matched by each predicate.
        for (LicenseStatus s : new LicenseStatus[]{LicenseStatus.TrialExpired.INSTANCE, LicenseStatus.LicenseExpired.INSTANCE,
                LicenseStatus.TrialAlreadyUsed.INSTANCE, LicenseStatus.InvalidActivation.INSTANCE,
                LicenseStatus.NetworkRequiredForRestore.INSTANCE, new LicenseStatus.TrialActive(now + HOUR, 0)}) {
            assertFalse(s.toString(), AutomationState.isBlockedStatus(s) || AutomationState.isRestoreStatus(s)
                    || AutomationState.isServiceLock(s) || AutomationState.isPolicyBlock(s));
        }
        assertTrue(AutomationState.isServiceLock(LicenseStatus.DeviceRevoked.INSTANCE));
        assertFalse(AutomationState.isPolicyBlock(LicenseStatus.DeviceRevoked.INSTANCE));
        assertTrue(AutomationState.isPolicyBlock(LicenseStatus.SecurityBlocked.INSTANCE));
        assertTrue(AutomationState.isBlockedStatus(LicenseStatus.TimeTampered.INSTANCE));
        assertTrue(AutomationState.isRestoreStatus(LicenseStatus.ActivationServerRequired.INSTANCE));
    }

    @Test
    public void isLicensedFollowsTrialPolicyAndEnforcement() {
        // Without a trial the answer is false, and with a seeded trial it is true. refresh then
        // records a result that denies; clearPolicy drops that result, licenseExpired alone still
        // denies, and clearStatus restores the trial's answer.
        assertFalse(AutomationState.isLicensed(app));
        seedRunningTrial();
        assertTrue(AutomationState.isLicensed(app));

        AutomationState.INSTANCE.getInstance().refresh(app);
        assertFalse(AutomationState.isLicensed(app));
        AutomationState.clearPolicy();
        AutomationState.licenseExpired.set(true);
        assertFalse(AutomationState.isLicensed(app));
        AutomationState.clearStatus();
        assertTrue(AutomationState.isLicensed(app));
    }
}
