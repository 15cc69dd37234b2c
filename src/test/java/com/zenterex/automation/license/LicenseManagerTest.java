/*
 * Exercises LicenseManager and PolicyStorage without a reachable server. The connectivity shadow
 * is switched between no network and Wi-Fi, and results are read back from the
 * "sarif_license_secure" encrypted prefs. Each test gets a new singleton from freshManager and
 * passes explicit times to validate, so trial length, remaining days and clock rollback are
 * checked as fixed offsets from t0. freshManager is public because the receiver and flow tests
 * reset the manager the same way.
 */
package com.zenterex.automation.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import app.license.PolicyStorage;
import app.license.RestoreResult;
import app.security.EncryptedPrefs;

import com.zenterex.automation.license.model.LicenseStatus;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** LicenseManager as the app calls it: trial, clock, activation and restore, with no reachable server. */
@RunWith(RobolectricTestRunner.class)
public class LicenseManagerTest {
    /**
     * Milliseconds; DAY is 86,400,000.
     */
    private static final long HOUR = 3_600_000L;
    private static final long DAY = 24 * HOUR;

    private Application app;
    private ConnectivityManager connectivity;
    private LicenseManager manager;
    private long t0;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        connectivity = app.getSystemService(ConnectivityManager.class);
        manager = freshManager();
        // Taken after the manager is built; every time given to validate or written to prefs is an
        // offset from it.
        t0 = System.currentTimeMillis();
    }

    /** A fresh licence manager, made for this test's app before a late thread of an earlier test can. */
    public static LicenseManager freshManager() {
        // Clearing the companion instance makes getInstance build a new manager on this test's
        // application instead of reusing an earlier one.
        LicenseManager.Companion.setInstance(null);
        return LicenseManager.Companion.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Offline: no active network, so nothing asks a server and no restore retry runs. */
    private void offline() {
        shadowOf(connectivity).setDefaultNetworkActive(false);
    }

    /** Online over Wi-Fi; the .example hosts still never answer. */
    private void online() {
        shadowOf(connectivity).setDefaultNetworkActive(true);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The Wi-Fi capabilities are attached to the active network, so a check for a usable
        // transport finds one.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), caps);
    }

    private SharedPreferences licence() {
        // The same store name LicenseManager uses, so tests read exactly what it wrote.
        return EncryptedPrefs.open(app, "sarif_license_secure");
    }

    // ── Jobs ────────────────────────────────────────────────────────────────

    @Test
    public void trialRunsTwoDaysThenExpires() {
        online();
        LicenseStatus started = manager.validate(t0);
        // The first call stores install_at = t0 and trial_ends = t0 + 2 days, and reports 2 days
        // left.
        assertEquals(new LicenseStatus.TrialActive(t0 + 2 * DAY, 2), started);
        assertEquals(t0, licence().getLong("install_at", 0));
        assertEquals(t0 + 2 * DAY, licence().getLong("trial_ends", 0));

        offline();
        // Twelve hours in, 1.5 days remain and the status reports 1.
        assertEquals(new LicenseStatus.TrialActive(t0 + 2 * DAY, 1), manager.validate(t0 + 12 * HOUR));
        // At exactly trial_ends the trial already counts as expired, and trial_consumed is set.
        assertEquals(LicenseStatus.TrialExpired.INSTANCE, manager.validate(t0 + 2 * DAY));
        assertTrue(licence().getBoolean("trial_consumed", false));
        // The trial record needs the withheld vault key: it is not written, and nothing throws.
        assertFalse(new File(app.getFilesDir(), "trial_record.json").exists());
        // A later time stays expired; it does not restart the trial.
        assertEquals(LicenseStatus.TrialExpired.INSTANCE, manager.validate(t0 + 3 * DAY));
    }

    @Test
    public void clockRolledBackMoreThanFiveMinutesIsTampering() {
        online();
        manager.validate(t0);
        // A four-minute rollback still counts as active, while six minutes gives TimeTampered.
        assertTrue(manager.validate(t0 - 4 * 60_000L) instanceof LicenseStatus.TrialActive);
        assertEquals(LicenseStatus.TimeTampered.INSTANCE, manager.validate(t0 - 6 * 60_000L));
    }

    /** Any key is checked only with a network; a refused key is checked on the activation screen. */
    @Test
    public void activationOfflineNeedsTheNetwork() {
        offline();
        // Offline, the result is NetworkRequiredForRestore whatever key is passed.
        assertEquals(LicenseStatus.NetworkRequiredForRestore.INSTANCE, manager.activateWithKey("SS1.v2.e30.c2ln", t0));
    }

    @Test
    public void restoreWithoutReachableServer() {
        offline();
        // Offline, restore answers NoNetwork without a request.
        assertEquals(RestoreResult.NoNetwork, manager.tryRestorePaidLicenseFromServer(manager.deviceFingerprint(), t0, true));
        online();
        // One request to the unreachable host, no retry loop.
        assertEquals(RestoreResult.ServerUnreachable,
                manager.tryRestorePaidLicenseFromServer(manager.deviceFingerprint(), t0, false));
        assertFalse(licence().getBoolean("has_license", false));
    }

    // ── Rules ───────────────────────────────────────────────────────────────

    @Test
    public void usedActivationList() {
        PolicyStorage used = new PolicyStorage(app, 1);
        // The empty entry is dropped, so two of the three remain.
        used.prefs.edit().putString("used_ids", "[\"a\", \"\", \"b\"]").commit();
        assertEquals(2, used.getUsedActivations().size());
        // Unparseable JSON gives an empty list rather than an exception.
        used.prefs.edit().putString("used_ids", "{not json").commit();
        assertTrue(used.getUsedActivations().isEmpty());
    }

    @Test
    public void tamperedPolicySealClearsPolicyData() {
        PolicyStorage policy = new PolicyStorage(app, 2);
        policy.prefs.edit().putLong("last_verify_utc", t0).putString("license_server_token", "tok")
                .putString("cache_min_version", "1.0").commit();
        // The seal is computed over the values just written, so it verifies at once.
        policy.savePolicySeal();
        assertTrue(policy.verifyPolicySeal());

        // Changing one sealed value makes verification fail, and the policy keys and the seal
        // itself are all wiped.
        policy.prefs.edit().putLong("last_verify_utc", t0 + DAY).commit();
        assertFalse(policy.verifyPolicySeal());
        assertFalse(policy.prefs.contains("last_verify_utc"));
        assertFalse(policy.prefs.contains("license_server_token"));
        assertFalse(policy.prefs.contains("cache_min_version"));
        assertFalse(policy.prefs.contains("policy_seal"));
    }

    @Test
    public void changedDeviceFingerprintClearsLicence() {
        offline();
        // The stored device_fp differs from this device's. validate clears the licence, stores the
        // current fingerprint and, being offline, asks for a network restore.
        licence().edit().putString("device_fp", "another-device").putBoolean("has_license", true)
                .putLong("license_expires", t0 + 30 * DAY).commit();
        assertEquals(LicenseStatus.NetworkRequiredForRestore.INSTANCE, manager.validate(t0));
        assertFalse(licence().getBoolean("has_license", true));
        assertEquals(manager.deviceFingerprint(), licence().getString("device_fp", null));
    }

    @Test
    public void accessNeedsAnExpiryInTheFuture() {
        // Statuses compare their expiry with the real clock. One hour ahead allows access, one
        // millisecond past does not, and TrialExpired never does.
        long now = System.currentTimeMillis();
        assertTrue(new LicenseStatus.Licensed(now + HOUR, 0).getAllowsAppAccess());
        assertTrue(new LicenseStatus.TrialActive(now + HOUR, 0).getAllowsAutomationFeatures());
        assertFalse(new LicenseStatus.Licensed(now - 1, 0).getAllowsAppAccess());
        assertFalse(new LicenseStatus.TrialActive(now - 1, 0).getAllowsAutomationFeatures());
        assertFalse(LicenseStatus.TrialExpired.INSTANCE.getAllowsAppAccess());
    }
}
