/*
 * Drives the service settings tab of MainActivity under Robolectric. Each test fills the tab's
 * inputs through the binding, presses save through save(), and checks the snackbar text. It then
 * checks what landed in AutomationSettings' plain and secure stores, or in AppLockManager. setUp
 * starts a trial before the activity is built, and every test then works on the binding taken from
 * that one fragment.
 */
package app.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.applock.AppLockManager;
import app.automation.AutomationSettings;
import app.blocking.AppBlockingBinding;

import com.zenterex.automation.R;
import com.zenterex.automation.ui.MainActivity;
import com.zenterex.automation.ui.MainActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ServiceSettingsFragmentTest {
    private MainActivity activity;
    private ServiceSettingsFragment fragment;
    private AppBlockingBinding b;

    @Before
    public void setUp() {
        // Must run before setupActivity, so the activity is created with the trial already in
        // place.
        MainActivityTest.startTrial();
        activity = Robolectric.setupActivity(MainActivity.class);
        fragment = (ServiceSettingsFragment) MainActivityTest.showTab(activity, R.id.navigation_service_settings);
        // Read once; fill() and every test write to the inputs through this same binding.
        b = fragment.binding;
    }

    /**
     * Tests pass four values that either all meet the rules or break exactly one, so the snackbar
     * names that one failure.
     */
    private void fill(String code, String merchant, String pin1, String pin2) {
        b.serviceCodeInput.setText(code);
        b.merchantInput.setText(merchant);
        b.pin1Input.setText(pin1);
        b.pin2Input.setText(pin2);
    }

    /** Saves and returns the snackbar text. */
    private String save() {
        b.saveButton.performClick();
        // Runs the work the click posted, so the snackbar exists before its text is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // Looked up across the whole activity, so this is whatever snackbar the last save showed.
        String shown = ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
        // Let the short snackbar time out (virtual clock), so the next one is shown at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return shown;
    }

    private AppLockManager lock() {
        return AppLockManager.forContext(activity);
    }

    @Test
    public void saveWithValidFieldsStoresCleanedValues() {
        AutomationSettings prefs = fragment.getServicePrefs();
        prefs.plainPrefs.edit().putString("pin1", "0000").apply();
        // The assertions expect the code reduced to its digits ("*1a23#" to "123") and the
        // merchant trimmed ("  252611 " to "252611").
        fill("*1a23#", "  252611 ", "4321", "8765");
        assertEquals(activity.getString(R.string.status_settings_saved), save());
        assertEquals("123", prefs.plainPrefs.getString("service_code", null));
        assertEquals("252611", prefs.plainPrefs.getString("merchant", null));
        assertEquals("4321", prefs.securePrefs.getString("pin1", null));
        assertEquals("8765", prefs.securePrefs.getString("pin2", null));
        assertFalse(prefs.plainPrefs.contains("pin1"));
    }

    @Test
    public void shortPinStoresNothing() {
        AutomationSettings prefs = fragment.getServicePrefs();
        // pin1 has three digits. The error snackbar shows and neither store gets any field, so a
        // failed save writes nothing.
        fill("123", "252611", "432", "8765");
        assertEquals(activity.getString(R.string.error_fill_fields), save());
        assertNull(prefs.plainPrefs.getString("service_code", null));
        assertNull(prefs.securePrefs.getString("pin1", null));
    }

    @Test
    public void newAppLockPinMustBeFourEqualDigits() {
        fill("123", "252611", "4321", "8765");
        b.newPinInput.setText("123");
        b.confirmPinInput.setText("123");
        // The two entries match but have three digits, so the length rule is what refuses them.
        assertEquals(activity.getString(R.string.error_pin_length), save());
        b.confirmPinInput.setText("1243");
        b.newPinInput.setText("1234");
        // Four digits each, but they differ, so the mismatch error is shown instead.
        assertEquals(activity.getString(R.string.error_pin_mismatch), save());
        // Neither refused save set a lock PIN.
        assertFalse(lock().hasPin());

        b.confirmPinInput.setText("1234");
        save();
        // A matching four-digit entry is stored, and the row for removing the lock is then shown.
        assertTrue(lock().hasPin());
        assertEquals(View.VISIBLE, b.layoutRemoveAppLock.getVisibility());
    }

    @Test
    public void removeSwitchDropsThePin() {
        MainActivityTest.setPin("1234");
        fill("123", "252611", "4321", "8765");
        // Checking the switch disables the new-PIN input at once, before any save.
        b.removeAppLockSwitch.setChecked(true);
        assertFalse(b.newPinInput.isEnabled());
        save();
        assertFalse(lock().hasPin());
        // Once the PIN is removed, the removal row is hidden again.
        assertEquals(View.GONE, b.layoutRemoveAppLock.getVisibility());
    }
}
