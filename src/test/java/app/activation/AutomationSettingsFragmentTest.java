/*
 * Runs the settings tab inside a real MainActivity under Robolectric, starting from an active
 * trial. Each test acts on a view in the fragment. It then checks the stored preference or the
 * intent that Robolectric records as started. No service or other activity actually runs, so only
 * the request to start one is checked.
 */
package app.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.Settings;

import app.license.PolicyStorage;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.zenterex.automation.R;
import com.zenterex.automation.service.AutomationForegroundService;
import com.zenterex.automation.ui.ActivationActivity;
import com.zenterex.automation.ui.MainActivity;
import com.zenterex.automation.ui.MainActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AutomationSettingsFragmentTest {
    private MainActivity activity;
    private AutomationSettingsFragment fragment;

    @Before
    public void setUp() {
        // The trial is set up before the activity exists, so the activity's start already sees a
        // running trial.
        MainActivityTest.startTrial();
        activity = Robolectric.setupActivity(MainActivity.class);
        MainActivityTest.showTab(activity, R.id.navigation_settings);
        MainActivityTest.showTab(activity, R.id.navigation_log); // a tab shown again keeps its launchers
        // The tests act on the fragment returned by this last switch of tabs.
        fragment = (AutomationSettingsFragment) MainActivityTest.showTab(activity, R.id.navigation_settings);
    }

    @Test
    public void switchOnEnablesAutomationAndStartsService() {
        MaterialSwitch automation = fragment.requireView().findViewById(R.id.automationSwitch);
        automation.setChecked(true);
        // Turning the switch on both stores the preference and asks for the foreground service.
        assertTrue(fragment.getPrefs().isAutomationEnabled());
        assertEquals(AutomationForegroundService.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    /** An ended trial does not allow automation: the switch stays off and the activation screen opens. */
    @Test
    public void switchWithoutLicenceOpensActivationForResult() {
        // Setting trial_ends one second in the past ends the trial that setUp started, without
        // touching any other state.
        new PolicyStorage(activity, 0).prefs.edit().putLong("trial_ends", System.currentTimeMillis() - 1000).apply();
        MaterialSwitch automation = fragment.requireView().findViewById(R.id.automationSwitch);
        automation.setChecked(true);
        // The fragment turns the switch back off when automation is not allowed.
        assertFalse(automation.isChecked());
        assertEquals(ActivationActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /** The setup button asks for the overlay first, then for the runtime permissions. */
    @Test
    public void permissionsButtonWalksOverlayThenRuntimePermissions() {
        // Without the overlay permission, the first click goes to the system overlay settings.
        ShadowSettings.setCanDrawOverlays(false);
        fragment.requireView().findViewById(R.id.permissionsButton).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());

        // Once the overlay is granted, the same button moves on to the runtime permissions, and
        // RECEIVE_SMS must be among those requested.
        ShadowSettings.setCanDrawOverlays(true);
        fragment.requireView().findViewById(R.id.permissionsButton).performClick();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.RECEIVE_SMS));
    }
}
