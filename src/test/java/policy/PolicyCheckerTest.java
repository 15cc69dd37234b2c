/*
 * Tests PolicyChecker's rules directly, with no UI. compareVersion orders versions by their
 * numeric parts, PolicyDecision.evaluate decides the start gate, and gate applies the offline
 * window. Policy values are written into a PolicyStorage's preferences and licence values into the
 * encrypted licence file. The device is offline throughout, so every decision is made from the
 * cached values alone.
 */
package policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.util.Base64;

import app.license.PolicyStorage;
import app.security.EncryptedPrefs;

import com.zenterex.automation.R;
import com.zenterex.automation.license.LicenseManagerTest;
import com.zenterex.automation.ui.AppBlockingActivity;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** PolicyChecker's rules: version compare, the start gate (evaluate) and the offline window (gate). */
@RunWith(RobolectricTestRunner.class)
public class PolicyCheckerTest {
    private static final long HOUR = 3_600_000L;

    private Application app;
    private PolicyStorage storage;
    private long now;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        now = System.currentTimeMillis();
        // policyReady is reset so every test evaluates from the stored values instead of an
        // earlier result.
        LicenseManagerTest.freshManager();
        PolicyChecker.policyReady = false;
        shadowOf(app.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
        storage = new PolicyStorage(app, 2);
    }

    private SharedPreferences policy() {
        return storage.prefs;
    }

    /**
     * Any blocking evaluate must redirect to AppBlockingActivity. The helper returns the decision
     * the redirect carries so its reason and message can be checked.
     */
    private PolicyDecision evaluatedDecision() {
        LicenseResult result = PolicyDecision.evaluate(app);
        assertTrue(result.toString(), result instanceof PolicyRedirect);
        assertSame(AppBlockingActivity.class, ((PolicyRedirect) result).getTarget());
        return ((PolicyRedirect) result).getReason();
    }

    @Test
    public void versionsCompareByNumericParts() {
        // The sign is positive when the app's version is newer than the argument. Parts compare as
        // numbers, so 1.15 is newer than 1.9, and 1.15.0 and v1.15 both equal 1.15.
        assertTrue(PolicyChecker.INSTANCE.compareVersion("1.9") > 0);
        assertTrue(PolicyChecker.INSTANCE.compareVersion("1.16") < 0);
        assertTrue(PolicyChecker.INSTANCE.compareVersion("2") < 0);
        assertEquals(0, PolicyChecker.INSTANCE.compareVersion("1.15.0"));
        assertEquals(0, PolicyChecker.INSTANCE.compareVersion("v1.15"));
    }

    @Test
    public void versionPolicyBlocksTheStart() {
        // With nothing cached the start is blocked as a first run that needs internet.
        PolicyDecision firstRun = evaluatedDecision();
        assertEquals(BlockingReason.InternetRequiredFirstRun, firstRun.getReason());
        assertEquals(app.getString(R.string.policy_internet_required_first_run), firstRun.getMessage().getMessage());

        // The minimum version 1.0 is met, but the force-update flag with a newer latest version
        // still blocks, as a soft force update.
        policy().edit().putString("cache_min_version", "1.0").putBoolean("cache_force_update", true)
                .putString("cache_latest_version", "1.20").commit();
        assertEquals(BlockingReason.SoftForceUpdate, evaluatedDecision().getReason());

        // A minimum of 1.16 lies above the app's version. This block wins over the soft force
        // update, which is still cached, and its message carries the update URL.
        policy().edit().putString("cache_min_version", "1.16").putString("cache_update_url", "https://update.example/app").commit();
        PolicyDecision below = evaluatedDecision();
        assertEquals(BlockingReason.BelowMinimumVersion, below.getReason());
        assertEquals(app.getString(R.string.policy_force_update), below.getMessage().getMessage());
        assertEquals("https://update.example/app", below.getMessage().getUpdateUrl());
    }

    @Test
    public void clockBehindLastSeenByLessThanFiveMinutesIsTolerated() {
        policy().edit().putString("cache_min_version", "1.0").commit();
        // last_seen_utc is one minute ahead of now, which is inside the five-minute tolerance, so
        // evaluate allows the start.
        EncryptedPrefs.open(app, "sarif_license_secure").edit().putLong("last_seen_utc", now + 60_000L).commit();
        assertSame(AllowedResult.INSTANCE, PolicyDecision.evaluate(app));
    }

    @Test
    public void offlineWindowRunsFromTheLastVerification() {
        EncryptedPrefs.open(app, "sarif_license_secure").edit()
                .putLong("install_at", now - HOUR).putLong("trial_ends", now + 24 * HOUR).commit();

        // With a running trial but no last_verify_utc yet, gate still asks for internet as a first
        // run.
        assertEquals(BlockingReason.InternetRequiredFirstRun, gateReason());

        // A verification 23 hours ago passes and one 25 hours ago fails, so the default window
        // lies between those two. Setting max_offline_h to 48 then widens the window enough for
        // the 25-hour gap.
        policy().edit().putLong("last_verify_utc", now - 23 * HOUR).commit();
        assertSame(AllowedResult.INSTANCE, PolicyChecker.INSTANCE.gate(app, storage, now));

        policy().edit().putLong("last_verify_utc", now - 25 * HOUR).commit();
        assertEquals(BlockingReason.OfflinePeriodExpired, gateReason());

        policy().edit().putLong("max_offline_h", 48L).commit();
        assertSame(AllowedResult.INSTANCE, PolicyChecker.INSTANCE.gate(app, storage, now));

        // A licence token that expires earlier shortens the window.
        String payload = Base64.encodeToString(("{\"exp\":" + (now - 2 * HOUR) / 1000 + "}").getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        policy().edit().putString("license_server_token", "h." + payload + ".s").commit();
        assertEquals(BlockingReason.OfflinePeriodExpired, gateReason());
    }

    @Test
    public void gateNeedsAnAllowingLicence() {
        // A recent verification is not enough: with no trial or licence stored, gate blocks with
        // VerificationFailed.
        policy().edit().putLong("last_verify_utc", now - HOUR).commit();

        assertEquals(BlockingReason.VerificationFailed, gateReason());
    }

    /**
     * gate must return a PolicyDecision here, and the helper gives back its reason.
     */
    private BlockingReason gateReason() {
        LicenseResult result = PolicyChecker.INSTANCE.gate(app, storage, now);
        assertTrue(result.toString(), result instanceof PolicyDecision);
        return ((PolicyDecision) result).getReason();
    }
}
