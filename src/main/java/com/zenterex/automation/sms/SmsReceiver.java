package com.zenterex.automation.sms;

import app.device.NonDigitPattern;
import app.device.ParseResult;
import app.device.SmsParser;

import E1.c_2;

import F1.v_2;

import W1.f_2;
import W1.n_2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;

import app.license.AutomationState;

import com.google.crypto.tink.shaded.protobuf.e;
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
            SharedPreferences sharedPreferences2 = applicationContext2.getSharedPreferences("zaad_automation_prefs", 0);
            SharedPreferences open = e.d(applicationContext2, "zaad_automation_pins_secure");
            // One-time move of the PINs from plain preferences into the secure store
            if (!open.getBoolean("pins_migrated_v1", false)) {
                String string = sharedPreferences2.getString("pin1", null);
                String str2 = "";
                if (string != null) {
                    str = f_2.G0(string).toString();
                } else {
                    str = null;
                }
                if (str == null) {
                    str = "";
                }
                String string2 = sharedPreferences2.getString("pin2", null);
                if (string2 != null) {
                    str2 = f_2.G0(string2).toString();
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
            NonDigitPattern nonDigitPattern2 = NonDigitPattern.nonDigitPattern;
            if (str3 != null && !n_2.l0(str3)) {
                // Non-digits are stripped before comparing, so "+898" and "8-98" both become
                // "898".
                String replaceAll = ((Pattern) nonDigitPattern2.pattern).matcher(str3).replaceAll("");
                // Only messages from the 898 service number are handled
                if (replaceAll.equals("898") || n_2.j0(replaceAll, "898", false)) {
                    String sb3 = sb2.toString();
                    // The cleaned body is used only for the outgoing check and the log. The
                    // service receives the raw joined body.
                    String cleanBody = SmsParser.cleanBody(sb3);
                    // Confirmations of the device's own outgoing transfers are not processed
                    String str4 = cleanBody.length() == 0 ? null : f_2.q0(cleanBody, "[-ZAAD SERVICES-]", true) ? "outgoing_zaad_services" : f_2.q0(cleanBody, "ayaad u dirtay", true) ? "outgoing_ayaad_u_dirtay" : f_2.q0(cleanBody, "Hadhaagaaga", true) ? "outgoing_hadhaagaaga_balance" : null;
                    // At most the last 8 characters of the sender are logged. "+1234567890" logs
                    // "34567890"; "898" logs whole.
                    String substring = str3.substring(str3.length() - (8 > str3.length() ? str3.length() : 8));
                    c_2 logParam = new c_2("sender", substring);
                    Integer valueOf = Integer.valueOf(sb3.length());
                    c_2 logParam2 = new c_2("bodyLen", valueOf);
                    String take = f_2.F0(sb3, 120);
                    c_2 logParam3 = new c_2("bodyPreview", take);
                    String str5 = str4;
                    if (str5 == null) {
                        str5 = "null";
                    }
                    c_2 logParam4 = new c_2("outgoingReason", str5);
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
                    v_2.B0(logParam, logParam2, logParam3, logParam4, new c_2("parsed", sb));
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
