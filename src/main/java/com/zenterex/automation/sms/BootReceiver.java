/*
 * On boot, checks the license, moves any stored PINs once from plain preferences into the
 * encrypted store, and restarts the automation foreground service if automation was left enabled.
 * An unlicensed device gets the activation screen instead, and nothing else runs.
 */
package com.zenterex.automation.sms;

import kotlin.text.StringsKt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.license.AutomationState;

import app.security.EncryptedPrefs;
import com.zenterex.automation.service.AutomationForegroundService;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Context applicationContext;
        String pin1;
        if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
            applicationContext = context.getApplicationContext();
            // The license check comes before the migration, so an unlicensed device keeps its PINs
            // in plain preferences until a later licensed run.
            if (!AutomationState.isLicensed(applicationContext)) {
                AutomationState.showActivation(applicationContext);
                return;
            }
            Context applicationContext2 = applicationContext.getApplicationContext();
            SharedPreferences sharedPreferences2 = applicationContext2.getSharedPreferences("zaad_automation_prefs", Context.MODE_PRIVATE);
            SharedPreferences open = EncryptedPrefs.open(applicationContext2, "zaad_automation_pins_secure");
            // One-time move of the PINs from plain preferences into the secure store
            if (!open.getBoolean("pins_migrated_v1", false)) {
                String string = sharedPreferences2.getString("pin1", null);
                if (string != null) {
                    pin1 = StringsKt.trim(string).toString();
                } else {
                    pin1 = null;
                }
                // An absent or whitespace-only PIN ends as empty and is not copied; for example, a
                // stored "  1234 " is written to the secure store as "1234".
                if (pin1 == null) {
                    pin1 = "";
                }
                String pin2 = sharedPreferences2.getString("pin2", null);
                if (pin2 == null) {
                    pin2 = "";
                } else {
                    pin2 = StringsKt.trim(pin2).toString();
                }
                SharedPreferences.Editor edit = open.edit();
                if (pin1.length() > 0) {
                    edit.putString("pin1", pin1);
                }
                if (pin2.length() > 0) {
                    edit.putString("pin2", pin2);
                }
                // The flag goes through the same editor as the PINs, so both are written together;
                // it is set even when nothing was copied, so the move does not run again.
                edit.putBoolean("pins_migrated_v1", true);
                edit.apply();
                // The plain copies are removed only if at least one PIN was moved, so a
                // whitespace-only value stays in plain preferences.
                if (pin1.length() > 0 || pin2.length() > 0) {
                    sharedPreferences2.edit().remove("pin1").remove("pin2").apply();
                }
            }
            // The enabled switch is read from the plain preferences, not from the secure store.
            if (sharedPreferences2.getBoolean("automation_enabled", false)) {
                AutomationForegroundService.startService(applicationContext);
            }
        }
    }
}
