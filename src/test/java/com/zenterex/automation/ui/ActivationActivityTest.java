/*
 * Tests the activation screen's display and behaviour, driven through Robolectric with a fresh
 * licence manager, a cleared status and a faked network. Each test builds the screen from an
 * intent whose extras (license_status, optional_flow, opened_from_service_lock) pick the status
 * message and the back-button mode. The tests then read the view binding and check what was
 * started, finished or returned. Activation runs as a coroutine job, so the malformed-key test
 * joins that job and then drains the main looper before it reads the outcome.
 */
package com.zenterex.automation.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;


import app.license.AutomationState;
import com.zenterex.automation.R;
import com.zenterex.automation.license.LicenseManagerTest;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The activation screen, created (or started, for the back dispatcher) but not resumed: the resume-time licence check stays out. */
@RunWith(RobolectricTestRunner.class)
public class ActivationActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Each test starts from a new licence manager and no stored status, so a status from an
        // earlier test cannot change the message shown here.
        LicenseManagerTest.freshManager();
        AutomationState.clearStatus();
        // Online is the default so the key field and activate button are visible; the connectivity
        // test switches this off before opening the screen.
        setOnline(true);
    }

    /**
     * Replaces the capabilities of the active network: online adds a Wi-Fi transport, while
     * offline leaves a capabilities object with no transport at all.
     */
    private void setOnline(boolean online) {
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /**
     * A Boolean value goes in as a boolean extra, and any other value is cast to String; a null
     * extra name sends a bare intent. Only create() runs, so the resume-time licence check is
     * never reached.
     */
    private ActivityController<ActivationActivity> open(String extra, Object value) {
        Intent intent = new Intent(ctx, ActivationActivity.class);
        if (value instanceof Boolean) {
            intent.putExtra(extra, (Boolean) value);
        } else if (extra != null) {
            intent.putExtra(extra, (String) value);
        }
        return Robolectric.buildActivity(ActivationActivity.class, intent).create();
    }

    /**
     * Buttons are TextView subclasses, so this cast also reads the label of buttonBackHome.
     */
    private static String text(View view) {
        return ((android.widget.TextView) view).getText().toString();
    }

    @Test
    public void showsVersionDeviceIdFingerprintAndStatusMessage() {
        ActivationActivity activity = open("license_status", "LicenseExpired").get();
        // The device id must equal the first 16 characters of the fingerprint in upper case, and
        // the fingerprint field must show the full value.
        String fingerprint = activity.licenseManager.deviceFingerprint();
        assertEquals(ctx.getString(R.string.activation_version, "1.15"), text(activity.binding.textAppVersion));
        assertEquals(fingerprint.substring(0, 16).toUpperCase(), text(activity.binding.textDeviceId));
        assertEquals(fingerprint, text(activity.binding.textDeviceFingerprint));
        assertEquals(ctx.getString(R.string.status_license_expired), text(activity.binding.textStatusMessage));
        // With neither optional_flow nor opened_from_service_lock in the intent, the back button
        // stays hidden.
        assertEquals(View.GONE, activity.binding.buttonBackHome.getVisibility());
    }

    @Test
    public void statusMessageMapping() {
        // With no status extra the screen falls back to the trial-expired message, which the final
        // assertion checks on the view.
        ActivationActivity activity = open(null, null).get();
        // An unknown name and null both map to the trial-expired text, like TrialExpired itself.
        // That is why the last three ids repeat it.
        String[] names = {"NetworkRequiredForRestore", "TrialActive", "LicenseExpired", "TrialAlreadyUsed",
                "TimeTampered", "SecurityBlocked", "DeviceRevoked", "TrialExpired", "NoSuchStatus", null};
        int[] ids = {R.string.status_network_required, R.string.status_trial_active, R.string.status_license_expired,
                R.string.status_trial_already_used, R.string.status_time_tampered, R.string.status_security_blocked,
                R.string.status_device_revoked, R.string.status_trial_expired, R.string.status_trial_expired,
                R.string.status_trial_expired};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ctx.getString(ids[i]), activity.getStatusMessage(names[i]));
        }
        assertEquals(ctx.getString(R.string.status_trial_expired), text(activity.binding.textStatusMessage));
    }

    @Test
    public void activateWithEmptyKeyShowsFieldErrorOnly() {
        ActivationActivity activity = open("license_status", "TrialExpired").get();
        // A key of only spaces counts as empty. Validation stops before any job starts, so
        // activeJob stays null and the status message is left unchanged.
        activity.binding.activationKeyInput.setText("   ");
        activity.binding.buttonActivate.performClick();
        assertEquals(ctx.getString(R.string.activation_key_required),
                String.valueOf(activity.binding.layoutActivationKey.getError()));
        assertNull(activity.activeJob);
        assertEquals(ctx.getString(R.string.status_trial_expired), text(activity.binding.textStatusMessage));
    }

    @Test
    public void activateWithMalformedKeyShowsInvalidActivationAndStays() throws Exception {
        ActivationActivity activity = open("license_status", "TrialExpired").get();
        activity.binding.activationKeyInput.setText("not-a-key");
        activity.binding.buttonActivate.performClick();
        // Joins the activation job so the key check has finished, then idles the main looper so
        // the UI updates it posted are applied before the assertions run.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> activity.activeJob.join(cont));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ctx.getString(R.string.activation_invalid), text(activity.binding.textStatusMessage));
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // After a failed activation the screen stays open, starts nothing and enables the activate
        // button again for another try.
        assertTrue(activity.binding.buttonActivate.isEnabled());
    }

    @Test
    public void backInOptionalFlowFinishesWithoutResult() {
        // The optional flow shows the back button with its own label. A click finishes the screen
        // with RESULT_CANCELED and opens nothing.
        ActivationActivity activity = open("optional_flow", true).get();
        assertEquals(View.VISIBLE, activity.binding.buttonBackHome.getVisibility());
        assertEquals(ctx.getString(R.string.activation_back_optional), text(activity.binding.buttonBackHome));
        activity.binding.buttonBackHome.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void serviceLockHasItsBackLabelAndBackReturnsToTheLock() {
        Intent intent = new Intent(ctx, ActivationActivity.class)
                .putExtra("opened_from_service_lock", true).putExtra("license_status", "DeviceRevoked");
        // start() is also called here, because back is sent through the OnBackPressedDispatcher
        // rather than by clicking the button.
        ActivationActivity activity = Robolectric.buildActivity(ActivationActivity.class, intent).create().start().get();
        assertEquals(ctx.getString(R.string.activation_back_lock), text(activity.binding.buttonBackHome));
        // As task root, back does not finish the screen. It starts a new ActivationActivity that
        // carries the same service-lock flag and status.
        shadowOf(activity).setIsTaskRoot(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        Intent lock = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivationActivity.class.getName(), lock.getComponent().getClassName());
        assertTrue(lock.getBooleanExtra("opened_from_service_lock", false));
        assertEquals("DeviceRevoked", lock.getStringExtra("license_status"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void serviceLockAboveTheBlockScreenFinishesOnBack() {
        ActivationActivity activity = open("opened_from_service_lock", true).start().get();
        // When the screen sits above another screen, back finishes it and clears both
        // openedFromServiceLock and the global lockoutActive flag, which is set beforehand so the
        // reset can be seen.
        shadowOf(activity).setIsTaskRoot(false);
        AutomationState.lockoutActive.set(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
        assertFalse(activity.openedFromServiceLock);
        assertFalse(AutomationState.lockoutActive.get());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void newIntentShowsTheNewStatusMessage() {
        ActivityController<ActivationActivity> controller = open("license_status", "TrialExpired");
        // A new intent on an existing screen must replace the message shown for TrialExpired with
        // the one for TimeTampered.
        controller.newIntent(new Intent(ctx, ActivationActivity.class).putExtra("license_status", "TimeTampered"));
        assertEquals(ctx.getString(R.string.status_time_tampered), text(controller.get().binding.textStatusMessage));
    }

    @Test
    public void keyFieldAndActivateFollowConnectivity() {
        // The network is off before create, so the restore card is shown and the key field and
        // activate button are hidden.
        setOnline(false);
        ActivationActivity activity = open(null, null).get();
        assertEquals(View.VISIBLE, activity.binding.cardNetworkRestore.getVisibility());
        assertEquals(View.GONE, activity.binding.layoutActivationKey.getVisibility());
        assertEquals(View.GONE, activity.binding.buttonActivate.getVisibility());

        setOnline(true);
        // No connectivity callback fires in the test, so updateNetworkViews is called directly to
        // re-read the network state.
        activity.updateNetworkViews();
        assertEquals(View.VISIBLE, activity.binding.layoutActivationKey.getVisibility());
        assertEquals(View.VISIBLE, activity.binding.buttonActivate.getVisibility());
    }
}
