package com.zenterex.automation.sms;

import app.device.NonDigitPattern;
import app.device.ParseResult;
import app.device.SmsParser;

import kotlin.Pair;

import kotlin.collections.MapsKt;

import kotlin.text.Regex;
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

import java.util.regex.Pattern;

/**
 * Joins the parts of an incoming SMS. For messages from 898 it passes the sender and raw body to
 * AutomationForegroundService, unless the body is one of the device's own outgoing confirmations.
 */
public final class SmsReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Context applicationContext;
        String str;
        String sb;
        if ("android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) {
            applicationContext = context.getApplicationContext();
            AutomationState automationState = AutomationState.INSTANCE;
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
                String str2 = "";
                if (string != null) {
                    str = StringsKt.trim(string).toString();
                } else {
                    str = null;
                }
                if (str == null) {
                    str = "";
                }
                String string2 = sharedPreferences2.getString("pin2", null);
                if (string2 != null) {
                    str2 = StringsKt.trim(string2).toString();
                }
                if (str2 == null) {
                    str2 = "";
                }
                SharedPreferences.Editor edit = open.edit();
                if (str.length() > 0) {
                    edit.putString("pin1", str);
                }
                if (str2.length() > 0) {
                    edit.putString("pin2", str2);
                }
                edit.putBoolean("pins_migrated_v1", true);
                edit.apply();
                if (str.length() > 0 || str2.length() > 0) {
                    sharedPreferences2.edit().remove("pin1").remove("pin2").apply();
                }
            }
            // With automation disabled the message is dropped, but only after the PIN move has
            // run.
            if (!sharedPreferences2.getBoolean("automation_enabled", false)) {
                return;
            }
            SmsMessage[] messagesFromIntent = Telephony.Sms.Intents.getMessagesFromIntent(intent);
            if (messagesFromIntent == null) {
                return;
            }
            StringBuilder sb2 = new StringBuilder();
            String str3 = null;
            // A long SMS arrives as several parts. Bodies are concatenated in order. The sender is
            // taken once, from the first part, preferring the display address.
            for (SmsMessage smsMessage : messagesFromIntent) {
                if (str3 == null) {
                    str3 = smsMessage.getDisplayOriginatingAddress();
                    if (str3 == null) {
                        str3 = smsMessage.getOriginatingAddress();
                    }
                }
                sb2.append(smsMessage.getMessageBody());
            }
            Regex nonDigitPattern2 = NonDigitPattern.nonDigitPattern;
            if (str3 != null && !StringsKt.isBlank(str3)) {
                // Non-digits are stripped before comparing, so "+898" and "8-98" both become
                // "898".
                String replaceAll = nonDigitPattern2.toPattern().matcher(str3).replaceAll("");
                // Only messages from the 898 service number are handled
                if (replaceAll.equals("898")) {
                    String sb3 = sb2.toString();
                    // The cleaned body is used only for the outgoing check and the log. The
                    // service receives the raw joined body.
                    String cleanBody = SmsParser.cleanBody(sb3);
                    // Confirmations of the device's own outgoing transfers are not processed
                    String str4 = cleanBody.length() == 0 ? null : StringsKt.contains(cleanBody, "[-ZAAD SERVICES-]", true) ? "outgoing_zaad_services" : StringsKt.contains(cleanBody, "ayaad u dirtay", true) ? "outgoing_ayaad_u_dirtay" : StringsKt.contains(cleanBody, "Hadhaagaaga", true) ? "outgoing_hadhaagaaga_balance" : null;
                    // At most the last 8 characters of the sender are logged. "+1234567890" logs
                    // "34567890"; "898" logs whole.
                    String substring = str3.substring(str3.length() - (8 > str3.length() ? str3.length() : 8));
                    Pair logParam = new Pair("sender", substring);
                    Integer valueOf = Integer.valueOf(sb3.length());
                    Pair logParam2 = new Pair("bodyLen", valueOf);
                    String take = StringsKt.take(sb3, 120);
                    Pair logParam3 = new Pair("bodyPreview", take);
                    String str5 = str4;
                    if (str5 == null) {
                        str5 = "null";
                    }
                    Pair logParam4 = new Pair("outgoingReason", str5);
                    // The parse result feeds only the log's class name and does not decide whether
                    // the service starts.
                    ParseResult parseSms = SmsParser.parseSms(sb3);
                    if (parseSms != null) {
                        sb = parseSms.getClass().getSimpleName();
                    } else {
                        sb = null;
                    }
                    if (sb == null) {
                        sb = "null";
                    }
                    MapsKt.mapOf(logParam, logParam2, logParam3, logParam4, new Pair("parsed", sb));
                    // Logging happens before this return, so outgoing confirmations are still
                    // recorded.
                    if (str4 != null) {
                        return;
                    }
                    int i = AutomationForegroundService.ZERO;
                    Context applicationContext3 = context.getApplicationContext();
                    String sb4 = sb2.toString();
                    AutomationState automationState2 = AutomationState.INSTANCE;
                    if (!AutomationState.isLicensed(applicationContext3)) {
                        return;
                    }
                    Intent intent2 = new Intent(applicationContext3.getApplicationContext(), (Class<?>) AutomationForegroundService.class);
                    intent2.setAction("com.zenterex.automation.PROCESS_SMS");
                    intent2.putExtra("sender", str3);
                    intent2.putExtra("body", sb4);
                    // If the service cannot be started, the failure is only logged and this SMS is
                    // not retried.
                    try {
                        applicationContext3.getApplicationContext().startForegroundService(intent2);
                    } catch (Exception e) {
                        Log.e("AutomationFgService", "Unable to start automation service", e);
                    }
                }
            }
        }
    }
}
