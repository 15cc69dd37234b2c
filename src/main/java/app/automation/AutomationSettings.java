/*
 * Stores the automation switch in a plain preferences file and the two automation PINs in a second
 * file opened through EncryptedPrefs. Building an instance runs a one-time move of any PINs still
 * in the plain file into the secure one.
 */
package app.automation;

import kotlin.text.StringsKt;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.security.EncryptedPrefs;

public final class AutomationSettings {

    private static final String PREFS_NAME = "zaad_automation_prefs";
    private static final String SECURE_PREFS_NAME = "zaad_automation_pins_secure";
    private static final String KEY_ENABLED = "automation_enabled";
    private static final String KEY_MIGRATED_V1 = "pins_migrated_v1";
    private static final String KEY_PIN1 = "pin1";
    private static final String KEY_PIN2 = "pin2";

    public final SharedPreferences plainPrefs;
    public final SharedPreferences securePrefs;

    public AutomationSettings(Context context) {
        Context appContext = context.getApplicationContext();
        plainPrefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        securePrefs = EncryptedPrefs.open(appContext, SECURE_PREFS_NAME);
        migrateLegacyPinsIfNeeded();
    }

    public final boolean isAutomationEnabled() {
        return plainPrefs.getBoolean(KEY_ENABLED, false);
    }

    // Moves PINs from the plain prefs into the secure prefs once.
    private void migrateLegacyPinsIfNeeded() {
        // The done flag lives in the secure file, so once it is set every later construction
        // returns here.
        if (securePrefs.getBoolean(KEY_MIGRATED_V1, false)) {
            return;
        }

        String legacyPin1 = plainPrefs.getString(KEY_PIN1, null);
        // Surrounding whitespace is trimmed, and a missing or blank value becomes empty: "  1234 "
        // gives "1234", and "   " gives "".
        if (legacyPin1 != null) legacyPin1 = StringsKt.trim(legacyPin1).toString();
        if (TextUtils.isEmpty(legacyPin1)) legacyPin1 = "";

        String legacyPin2 = plainPrefs.getString(KEY_PIN2, null);
        if (legacyPin2 != null) legacyPin2 = StringsKt.trim(legacyPin2).toString();
        if (TextUtils.isEmpty(legacyPin2)) legacyPin2 = "";

        SharedPreferences.Editor secureEditor = securePrefs.edit();
        if (!TextUtils.isEmpty(legacyPin1)) secureEditor.putString(KEY_PIN1, legacyPin1);
        if (!TextUtils.isEmpty(legacyPin2)) secureEditor.putString(KEY_PIN2, legacyPin2);
        // Set even when neither PIN was found, so an install without legacy PINs also skips later
        // runs.
        secureEditor.putBoolean(KEY_MIGRATED_V1, true);
        secureEditor.apply();

        // The plain keys are cleared only if some PIN was copied, so a whitespace-only legacy
        // value is left in place.
        if (!TextUtils.isEmpty(legacyPin1) || !TextUtils.isEmpty(legacyPin2)) {
            plainPrefs.edit()
                    .remove(KEY_PIN1)
                    .remove(KEY_PIN2)
                    .apply();
        }
    }
}
