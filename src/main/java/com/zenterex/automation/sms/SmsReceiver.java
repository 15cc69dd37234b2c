/*
 * Handles incoming SMS. After the license check and the same one-time PIN move as at boot, it
 * joins a multi-part message and keeps it only if the sender reduces to 898. It drops text that
 * reads as the device's own outgoing confirmation. The rest goes to the automation foreground
 * service as an intent carrying the sender and the raw body. The license is checked a second time
 * just before the service starts, and a failed start is logged rather than thrown.
 */
package com.zenterex.automation.sms;

import app.device.NonDigitPattern;
import app.device.ParseResult;
import app.device.SmsParser;

import kotlin.Pair;

import kotlin.collections.MapsKt;

import kotlin.text.StringsKt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;

import app.license.AutomationState;

import app.security.EncryptedPrefs;
import com.zenterex.automation.service.AutomationForegroundService;

public final class SmsReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Context applicationContext;
        String pin1;
        String parsedKind;
        if ("android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) {
            applicationContext = context.getApplicationContext();
            // When the device is unlicensed, the activation screen is shown and the message is
            // dropped, not queued.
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
                String pin2 = "";
                if (string != null) {
                    pin1 = StringsKt.trim(string).toString();
                } else {
                    pin1 = null;
                }
                // A null or whitespace-only stored value ends as an empty PIN, which is not copied
                // below.
                if (pin1 == null) {
                    pin1 = "";
                }
                String string2 = sharedPreferences2.getString("pin2", null);
                if (string2 != null) {
                    pin2 = StringsKt.trim(string2).toString();
                }
                if (pin2 == null) {
                    pin2 = "";
                }
                SharedPreferences.Editor edit = open.edit();
                if (pin1.length() > 0) {
                    edit.putString("pin1", pin1);
                }
                if (pin2.length() > 0) {
                    edit.putString("pin2", pin2);
                }
                // This is set even when both PINs are empty, so once the flag is stored this block
                // is skipped on every later message.
                edit.putBoolean("pins_migrated_v1", true);
                edit.apply();
                if (pin1.length() > 0 || pin2.length() > 0) {
                    sharedPreferences2.edit().remove("pin1").remove("pin2").apply();
                }
            }
            // Messages that arrive while automation is off are ignored entirely.
            if (!sharedPreferences2.getBoolean("automation_enabled", false)) {
                return;
            }
            SmsMessage[] messagesFromIntent = Telephony.Sms.Intents.getMessagesFromIntent(intent);
            if (messagesFromIntent == null) {
                return;
            }
            StringBuilder bodyBuilder = new StringBuilder();
            String sender = null;
            // Parts of a multi-part SMS arrive as separate entries, and their bodies are appended
            // in order. The sender comes from the first part that yields one, preferring the
            // display address over the raw originating address.
            for (SmsMessage smsMessage : messagesFromIntent) {
                if (sender == null) {
                    sender = smsMessage.getDisplayOriginatingAddress();
                    if (sender == null) {
                        sender = smsMessage.getOriginatingAddress();
                    }
                }
                bodyBuilder.append(smsMessage.getMessageBody());
            }
            if (sender != null && !StringsKt.isBlank(sender)) {
                // Every match of the shared pattern is removed before the comparison, so an
                // address written with extra characters that the pattern matches still compares
                // equal to 898.
                String senderDigits = NonDigitPattern.nonDigitPattern.toPattern().matcher(sender).replaceAll("");
                // Only messages from the 898 service number are handled
                if (senderDigits.equals("898")) {
                    String body = bodyBuilder.toString();
                    // The marker checks run on the cleaned body, while the raw body is what gets
                    // logged, parsed and forwarded. The markers are tested in order and ignore
                    // case, and the first hit names the reason. An empty cleaned body gives no
                    // reason and is forwarded.
                    String cleanBody = SmsParser.cleanBody(body);
                    // Confirmations of the device's own outgoing transfers are not processed
                    String outgoingReason = cleanBody.length() == 0 ? null : StringsKt.contains(cleanBody, "[-ZAAD SERVICES-]", true) ? "outgoing_zaad_services" : StringsKt.contains(cleanBody, "ayaad u dirtay", true) ? "outgoing_ayaad_u_dirtay" : StringsKt.contains(cleanBody, "Hadhaagaaga", true) ? "outgoing_hadhaagaaga_balance" : null;
                    // This keeps at most the last 8 characters of the sender: a 12-character
                    // address keeps characters 5 to 12, while the 3-character 898 is kept whole.
                    String substring = sender.substring(sender.length() - (8 > sender.length() ? sender.length() : 8));
                    Pair logParam = new Pair("sender", substring);
                    Integer valueOf = Integer.valueOf(body.length());
                    Pair logParam2 = new Pair("bodyLen", valueOf);
                    // The preview is capped at the first 120 characters of the raw body.
                    String take = StringsKt.take(body, 120);
                    Pair logParam3 = new Pair("bodyPreview", take);
                    Pair logParam4 = new Pair("outgoingReason", outgoingReason != null ? outgoingReason : "null");
                    // The parse result adds only its class name to these diagnostic pairs; whether
                    // the message is forwarded below does not depend on it.
                    ParseResult parseSms = SmsParser.parseSms(body);
                    if (parseSms != null) {
                        parsedKind = parseSms.getClass().getSimpleName();
                    } else {
                        parsedKind = null;
                    }
                    if (parsedKind == null) {
                        parsedKind = "null";
                    }
                    MapsKt.mapOf(logParam, logParam2, logParam3, logParam4, new Pair("parsed", parsedKind));
                    // An outgoing confirmation stops here, after the diagnostic values have been
                    // built.
                    if (outgoingReason != null) {
                        return;
                    }
                    Context applicationContext3 = context.getApplicationContext();
                    // The license is read again here, so a license lost since the first check
                    // drops the message without showing the activation screen.
                    if (!AutomationState.isLicensed(applicationContext3)) {
                        return;
                    }
                    Intent intent2 = new Intent(applicationContext3.getApplicationContext(), AutomationForegroundService.class);
                    intent2.setAction(AutomationForegroundService.ACTION_PROCESS_SMS);
                    intent2.putExtra(AutomationForegroundService.EXTRA_SENDER, sender);
                    intent2.putExtra(AutomationForegroundService.EXTRA_BODY, body);
                    try {
                        // Any exception from starting the service is caught and logged, so the
                        // receiver still returns normally.
                        applicationContext3.getApplicationContext().startForegroundService(intent2);
                    } catch (Exception e) {
                        Log.e("AutomationFgService", "Unable to start automation service", e);
                    }
                }
            }
        }
    }
}
