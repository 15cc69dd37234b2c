/*
 * Checks the SMS and boot receivers through real broadcasts. smsIntent builds 3GPP PDUs by hand,
 * deliver() sends them and runs the main looper, and each test reads what was started from the
 * application shadow. The static helpers TRANSFER, seedTrial, saveSettings, smsIntent and deliver
 * are also used by AutomationFlowTest, so both tests set up licence and settings the same way.
 * setUp gives each test a new LicenseManager, cleared automation state and a running trial.
 */
package com.zenterex.automation.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Telephony;

import app.automation.AutomationSettings;
import app.license.AutomationState;
import app.security.EncryptedPrefs;

import com.zenterex.automation.license.LicenseManagerTest;
import com.zenterex.automation.service.AutomationForegroundService;
import com.zenterex.automation.ui.ActivationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {
    /** An incoming transfer report from 898: amount 12.50, reference 7654321. */
    public static final String TRANSFER = "Waxaad $12.50 u wareejisay 634000111. Tix: 7654321, Tar: 12/05/25";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        LicenseManagerTest.freshManager();
        AutomationState.clearPolicy();
        AutomationState.clearStatus();
        seedTrial(app, true);
    }

    /** The trial state as LicenseManager.evaluateLicense writes it: running, or ended a day ago. */
    public static void seedTrial(Application app, boolean running) {
        long now = System.currentTimeMillis();
        long day = TimeUnit.DAYS.toMillis(1);
        // Running means installed a day ago, with one day left. Ended means installed three days
        // ago, with the trial over since yesterday.
        long installAt = running ? now - day : now - 3 * day;
        EncryptedPrefs.open(app, "sarif_license_secure").edit()
                .putLong("install_at", installAt)
                .putLong("trial_ends", installAt + 2 * day)
                .commit();
    }

    /** Settings as the service settings tab saves them, and the automation switch. */
    public static void saveSettings(Application app, boolean enabled) {
        AutomationSettings settings = new AutomationSettings(app);
        // Code, merchant and switch go to the plain store and the pins to the secure one, as the
        // settings tab splits them.
        settings.plainPrefs.edit().putString("service_code", "123").putString("merchant", "634000000")
                .putBoolean("automation_enabled", enabled).commit();
        settings.securePrefs.edit().putString("pin1", "1234").putString("pin2", "5678").commit();
    }

    /** An SMS_RECEIVED intent whose body arrives in several UCS-2 parts. */
    public static Intent smsIntent(String sender, String body) {
        List<Object> pdus = new ArrayList<>();
        // Chunks of at most 60 characters take 120 bytes in UCS-2, within the 140-byte user-data
        // limit. TRANSFER has 65 characters, so it goes as a 60-character part and a 5-character
        // part, which the receiver must join in order.
        for (int i = 0; i < body.length(); i += 60) {
            pdus.add(pdu(sender, body.substring(i, Math.min(body.length(), i + 60))));
        }
        return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", pdus.toArray())
                .putExtra("format", "3gpp");
    }

    private static byte[] pdu(String sender, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00); // no SMSC
        out.write(0x04); // SMS-DELIVER
        // The sender length counts digits, not bytes: 3 for "898".
        out.write(sender.length());
        out.write(0x81);
        // Digits are packed two to a byte with the second digit in the high nibble; an odd final
        // digit gets 0xF. "898" gives 0x98, 0xF8.
        for (int i = 0; i < sender.length(); i += 2) {
            int high = i + 1 < sender.length() ? sender.charAt(i + 1) - '0' : 0xF;
            out.write((high << 4) | (sender.charAt(i) - '0'));
        }
        out.write(0x00); // protocol id
        out.write(0x08); // UCS-2
        out.writeBytes(new byte[]{0x52, 0x50, 0x21, 0x01, 0x02, 0x03, 0x00});
        byte[] data = text.getBytes(StandardCharsets.UTF_16BE);
        // The length is in bytes, two per character; write keeps only the low byte, which is
        // enough for 120.
        out.write(data.length);
        out.writeBytes(data);
        return out.toByteArray();
    }

    public static void deliver(Application app, Intent intent) {
        app.sendBroadcast(intent);
        // The broadcast is dispatched on the main looper, so idling runs the receivers before the
        // test looks for what they started.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void transferSmsFrom898StartsTheServiceWithSenderAndBody() {
        saveSettings(app, true);
        deliver(app, smsIntent("898", TRANSFER));

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AutomationForegroundService.class.getName(), started.getComponent().getClassName());
        assertEquals("com.zenterex.automation.PROCESS_SMS", started.getAction());
        assertEquals("898", started.getStringExtra("sender"));
        // The body arrives whole, equal to TRANSFER, although it was sent as two PDUs.
        assertEquals(TRANSFER, started.getStringExtra("body"));
    }

    @Test
    public void otherSenderOutgoingConfirmationAndDisabledAutomationStartNothing() {
        saveSettings(app, true);
        deliver(app, smsIntent("252634000111", TRANSFER));
        // A number that merely ends in 898 is refused too, so the whole sender must match.
        deliver(app, smsIntent("252634567898", TRANSFER));
        // An outgoing confirmation from 898 starts nothing.
        deliver(app, smsIntent("898", "[-ZAAD SERVICES-] Waxaad $5 u dirtay 634000111. Tix: 111"));
        saveSettings(app, false);
        // With the switch off, even a valid transfer is ignored.
        deliver(app, smsIntent("898", TRANSFER));

        // getNextStartedService would return any of the four starts, so null here means none of
        // them started the service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void unlicensedSmsOpensTheActivationScreenInsteadOfTheService() {
        // With the trial ended a day ago, the SMS opens ActivationActivity rather than starting
        // the service.
        seedTrial(app, false);
        saveSettings(app, true);
        deliver(app, smsIntent("898", TRANSFER));

        assertNull(shadowOf(app).getNextStartedService());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivationActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void bootStartsTheServiceOnlyWithAutomationEnabled() {
        saveSettings(app, true);
        deliver(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(shadowOf(app).getNextStartedService());

        saveSettings(app, false);
        deliver(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void bothReceiversMovePlainPinsIntoTheSecureStoreOnce() {
        // Both a boot broadcast and an SMS from a sender other than 898 move the pins, so the move
        // does not depend on the SMS being handled.
        for (Intent trigger : new Intent[]{new Intent(Intent.ACTION_BOOT_COMPLETED), smsIntent("252634000111", TRANSFER)}) {
            SharedPreferences plain = app.getSharedPreferences("zaad_automation_prefs", 0);
            SharedPreferences secure = EncryptedPrefs.open(app, "zaad_automation_pins_secure");
            // The secure store is cleared on each pass, so the second trigger must do the move on
            // its own.
            secure.edit().clear().commit();
            // The plain value " 1234 " arrives trimmed to "1234" in the secure store.
            plain.edit().putString("pin1", " 1234 ").putString("pin2", "5678").commit();

            deliver(app, trigger);

            assertEquals("1234", secure.getString("pin1", null));
            assertEquals("5678", secure.getString("pin2", null));
            assertFalse(plain.contains("pin1") || plain.contains("pin2"));
        }
    }
}
