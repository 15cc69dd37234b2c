package app.activation;

import android.content.SharedPreferences;
import android.text.Editable;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.applock.AppLockManager;
import app.automation.AutomationSettings;
import app.blocking.AppBlockingBinding;
import app.blocking.LockBinding;
import com.google.android.material.textfield.TextInputLayout;
import kotlin.text.StringsKt;

import com.google.android.material.snackbar.Snackbar;
import com.zenterex.automation.R;
import com.zenterex.automation.ui.LockActivity;

import java.security.SecureRandom;

import kotlin.jvm.internal.Intrinsics;

/**
 * One click listener shared by several screens. `type` selects the branch, and `target` must be
 * the object that branch casts to, because no branch checks the cast first.
 */
public final class ActionClickListener implements View.OnClickListener {
    public final int type;

    public final Object target;

    /**
     * Type 0 expects a LockActivity, 1 a ServiceSettingsFragment, 2 and 4 a TextInputLayout (clear
     * text, password toggle), 3 a Runnable. Any other value goes to the default branch.
     */
    public ActionClickListener(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View p0) {
        String str;
        switch (this.type) {
            // Backspace on the PIN pad removes the last digit and hides the error text. An empty
            // PIN makes the click a no-op, so deleteCharAt is never called with index -1.
            case 0:
                int i = LockActivity.state;
                LockActivity this$0 = (LockActivity) this.target;
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                StringBuilder sb = this$0.pinInput;
                if (sb.length() != 0) {
                    LockBinding lockBinding = this$0.binding;
                    if (lockBinding == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                    View errorText = lockBinding.errorText;
                    Intrinsics.checkNotNullExpressionValue(errorText, "errorText");
                    errorText.setVisibility(View.GONE);
                    sb.deleteCharAt(sb.length() - 1);
                    this$0.updatePinDisplay();
                    return;
                }
                return;
            // Saves the service settings. All checks run before the first write, so a failed check
            // leaves every stored value unchanged.
            case 1:
                ServiceSettingsFragment this$02 = (ServiceSettingsFragment) this.target;
                Intrinsics.checkNotNullParameter(this$02, "this$0");
                AppBlockingBinding appBlockingBinding = this$02.binding;
                Intrinsics.checkNotNull(appBlockingBinding);
                // A null Editable is treated the same as an empty field.
                Editable text = appBlockingBinding.serviceCodeInput.getText();
                if (text != null) {
                    str = text.toString();
                } else {
                    str = null;
                }
                if (str == null) {
                    str = "";
                }
                // Keep only the digits typed into the field.
                StringBuilder codeBuilder = new StringBuilder();
                int codeLength = str.length();
                for (int i2 = 0; i2 < codeLength; i2++) {
                    char charAt = str.charAt(i2);
                    if (Character.isDigit(charAt)) {
                        codeBuilder.append(charAt);
                    }
                }
                String serviceCode = codeBuilder.toString();
                Intrinsics.checkNotNullExpressionValue(serviceCode, "toString(...)");
                AppBlockingBinding appBlockingBinding2 = this$02.binding;
                Intrinsics.checkNotNull(appBlockingBinding2);
                // Merchant is not filtered to digits. It is only trimmed when it is stored below.
                Editable text2 = appBlockingBinding2.merchantInput.getText();
                String merchant;
                if (text2 != null) {
                    merchant = text2.toString();
                } else {
                    merchant = null;
                }
                if (merchant == null) {
                    merchant = "";
                }
                AppBlockingBinding appBlockingBinding3 = this$02.binding;
                Intrinsics.checkNotNull(appBlockingBinding3);
                Editable text3 = appBlockingBinding3.pin1Input.getText();
                if (text3 != null) {
                    str = text3.toString();
                } else {
                    str = null;
                }
                if (str == null) {
                    str = "";
                }
                // Both PINs use the same digit filter, so "12a34" becomes "1234". Non-digits never
                // count toward the four-digit length.
                StringBuilder pin1Builder = new StringBuilder();
                int pin1Length = str.length();
                for (int i2 = 0; i2 < pin1Length; i2++) {
                    char charAt = str.charAt(i2);
                    if (Character.isDigit(charAt)) {
                        pin1Builder.append(charAt);
                    }
                }
                String pin1 = pin1Builder.toString();
                Intrinsics.checkNotNullExpressionValue(pin1, "toString(...)");
                AppBlockingBinding appBlockingBinding4 = this$02.binding;
                Intrinsics.checkNotNull(appBlockingBinding4);
                Editable text4 = appBlockingBinding4.pin2Input.getText();
                if (text4 != null) {
                    str = text4.toString();
                } else {
                    str = null;
                }
                if (str == null) {
                    str = "";
                }
                StringBuilder pin2Builder = new StringBuilder();
                int pin2Length = str.length();
                for (int i2 = 0; i2 < pin2Length; i2++) {
                    char charAt = str.charAt(i2);
                    if (Character.isDigit(charAt)) {
                        pin2Builder.append(charAt);
                    }
                }
                String pin2 = pin2Builder.toString();
                Intrinsics.checkNotNullExpressionValue(pin2, "toString(...)");
                // Service code and merchant must be non-empty, and both PINs exactly four digits
                // after filtering. Otherwise a short snackbar is shown and
                // nothing is saved.
                if (serviceCode.length() == 0 || StringsKt.isBlank(merchant) || pin1.length() != 4 || pin2.length() != 4) {
                    AppBlockingBinding appBlockingBinding5 = this$02.binding;
                    Intrinsics.checkNotNull(appBlockingBinding5);
                    Snackbar.make(appBlockingBinding5.rootView, R.string.error_fill_fields, Snackbar.LENGTH_SHORT).show();
                    return;
                }
                AppBlockingBinding appBlockingBinding6 = this$02.binding;
                Intrinsics.checkNotNull(appBlockingBinding6);
                // With the switch on, the stored app-lock PIN is removed and anything typed in the
                // new-PIN fields is ignored.
                if (appBlockingBinding6.removeAppLockSwitch.isChecked()) {
                    AppLockManager removedLock = this$02.appLock.getValue();
                    // Salt and hash are removed in one edit so they never get out of step.
                    // unlocked stays true for the running session.
                    removedLock.lockPrefs.edit().remove("pin_salt").remove("pin_hash").apply();
                    removedLock.unlocked = true;
                } else {
                    AppBlockingBinding appBlockingBinding7 = this$02.binding;
                    Intrinsics.checkNotNull(appBlockingBinding7);
                    // Despite the name, currentPin is read from newPinInput.
                    Editable text5 = appBlockingBinding7.newPinInput.getText();
                    if (text5 != null) {
                        str = text5.toString();
                    } else {
                        str = null;
                    }
                    if (str == null) {
                        str = "";
                    }
                    StringBuilder currentPinBuilder = new StringBuilder();
                    int currentPinLength = str.length();
                    for (int i2 = 0; i2 < currentPinLength; i2++) {
                        char charAt = str.charAt(i2);
                        if (Character.isDigit(charAt)) {
                            currentPinBuilder.append(charAt);
                        }
                    }
                    String currentPin = currentPinBuilder.toString();
                    Intrinsics.checkNotNullExpressionValue(currentPin, "toString(...)");
                    AppBlockingBinding appBlockingBinding8 = this$02.binding;
                    Intrinsics.checkNotNull(appBlockingBinding8);
                    Editable text6 = appBlockingBinding8.confirmPinInput.getText();
                    if (text6 != null) {
                        str = text6.toString();
                    } else {
                        str = null;
                    }
                    if (str == null) {
                        str = "";
                    }
                    StringBuilder confirmPinBuilder = new StringBuilder();
                    int confirmPinLength = str.length();
                    for (int i2 = 0; i2 < confirmPinLength; i2++) {
                        char charAt = str.charAt(i2);
                        if (Character.isDigit(charAt)) {
                            confirmPinBuilder.append(charAt);
                        }
                    }
                    String confirmPin = confirmPinBuilder.toString();
                    Intrinsics.checkNotNullExpressionValue(confirmPin, "toString(...)");
                    // Leaving both fields empty keeps the existing app-lock PIN, and the other
                    // settings are still saved.
                    if (currentPin.length() > 0 || confirmPin.length() > 0) {
                        // If either field is filled, both must be four digits and equal. "123"
                        // gives the length error, and "1234" with "1243" gives the mismatch error.
                        if (currentPin.length() != 4 || confirmPin.length() != 4) {
                            AppBlockingBinding appBlockingBinding9 = this$02.binding;
                            Intrinsics.checkNotNull(appBlockingBinding9);
                            Snackbar.make(appBlockingBinding9.rootView, R.string.error_pin_length, Snackbar.LENGTH_SHORT).show();
                            return;
                        } else if (!currentPin.equals(confirmPin)) {
                            AppBlockingBinding appBlockingBinding10 = this$02.binding;
                            Intrinsics.checkNotNull(appBlockingBinding10);
                            Snackbar.make(appBlockingBinding10.rootView, R.string.error_pin_mismatch, Snackbar.LENGTH_SHORT).show();
                            return;
                        }
                        AppLockManager lockManager = this$02.appLock.getValue();
                        if (currentPin.length() != 4) {
                            throw new IllegalArgumentException("PIN must be 4 digits");
                        }
                        // A new 16-byte salt is made on every PIN change, so the same PIN stores a
                        // different hash each time. Base64 NO_WRAP keeps the
                        // stored string on one line.
                        byte[] salt = new byte[16];
                        new SecureRandom().nextBytes(salt);
                        // Salt and hash are written in a single edit so they are applied together.
                        lockManager.lockPrefs.edit().putString("pin_salt", Base64.encodeToString(salt, Base64.NO_WRAP))
                                .putString("pin_hash", AppLockManager.hashPin(currentPin, salt)).apply();
                        lockManager.unlocked = true;
                        AppBlockingBinding appBlockingBinding11 = this$02.binding;
                        Intrinsics.checkNotNull(appBlockingBinding11);
                        appBlockingBinding11.newPinInput.setText("");
                        AppBlockingBinding appBlockingBinding12 = this$02.binding;
                        Intrinsics.checkNotNull(appBlockingBinding12);
                        appBlockingBinding12.confirmPinInput.setText("");
                    }
                }
                // serviceCode is already digits-only, so filtering it again leaves it unchanged.
                SharedPreferences.Editor edit = this$02.getServicePrefs().plainPrefs.edit();
                StringBuilder sb2 = new StringBuilder();
                int length = serviceCode.length();
                for (int i2 = 0; i2 < length; i2++) {
                    char charAt = serviceCode.charAt(i2);
                    if (Character.isDigit(charAt)) {
                        sb2.append(charAt);
                    }
                }
                String sb3 = sb2.toString();
                Intrinsics.checkNotNullExpressionValue(sb3, "toString(...)");
                edit.putString("service_code", sb3).apply();
                this$02.getServicePrefs().plainPrefs.edit().putString("merchant", StringsKt.trim(merchant).toString()).apply();
                AutomationSettings pin1Settings = this$02.getServicePrefs();
                // Each PIN is written to the secure store, and the same key is removed from the
                // plain store so only the secure copy remains.
                pin1Settings.securePrefs.edit().putString("pin1", StringsKt.trim(pin1).toString()).apply();
                pin1Settings.plainPrefs.edit().remove("pin1").apply();
                AutomationSettings pin2Settings = this$02.getServicePrefs();
                pin2Settings.securePrefs.edit().putString("pin2", StringsKt.trim(pin2).toString()).apply();
                pin2Settings.plainPrefs.edit().remove("pin2").apply();
                AppBlockingBinding appBlockingBinding13 = this$02.binding;
                Intrinsics.checkNotNull(appBlockingBinding13);
                appBlockingBinding13.removeAppLockSwitch.setChecked(false);
                AppBlockingBinding appBlockingBinding14 = this$02.binding;
                Intrinsics.checkNotNull(appBlockingBinding14);
                LinearLayout layoutRemoveAppLock = appBlockingBinding14.layoutRemoveAppLock;
                Intrinsics.checkNotNullExpressionValue(layoutRemoveAppLock, "layoutRemoveAppLock");
                layoutRemoveAppLock.setVisibility(!this$02.appLock.getValue().hasPin() ? View.GONE : View.VISIBLE);
                AppBlockingBinding appBlockingBinding15 = this$02.binding;
                Intrinsics.checkNotNull(appBlockingBinding15);
                appBlockingBinding15.newPinInput.setEnabled(true);
                AppBlockingBinding appBlockingBinding16 = this$02.binding;
                Intrinsics.checkNotNull(appBlockingBinding16);
                appBlockingBinding16.confirmPinInput.setEnabled(true);
                AppBlockingBinding appBlockingBinding17 = this$02.binding;
                Intrinsics.checkNotNull(appBlockingBinding17);
                Snackbar.make(appBlockingBinding17.rootView, R.string.status_settings_saved, Snackbar.LENGTH_SHORT).show();
                return;
            // Clears the search text and refreshes the icon. This does nothing when the helper has
            // no field attached.
            case 2:
                TextInputLayout this$03 = (TextInputLayout) this.target;
                EditText editText = this$03.getEditText();
                if (editText != null) {
                    Editable text7 = editText.getText();
                    if (text7 != null) {
                        text7.clear();
                    }
                    this$03.refreshEndIconDrawableState();
                    return;
                }
                return;
            case 3:
                ((Runnable) this.target).run();
                return;
            // Toggles masking: if the field is masked it is shown, otherwise it is masked.
            case 4:
                TextInputLayout this$04 = (TextInputLayout) this.target;
                TextView textView = this$04.getEditText();
                if (textView != null) {
                    // Changing the transformation method moves the cursor, so the selection end is
                    // read first and restored afterwards. A value of -1 means no selection and is
                    // not restored.
                    int selectionEnd = textView.getSelectionEnd();
                    TextView textView2 = this$04.getEditText();
                    if (textView2 != null && (textView2.getTransformationMethod() instanceof PasswordTransformationMethod)) {
                        this$04.getEditText().setTransformationMethod(null);
                    } else {
                        this$04.getEditText().setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                    if (selectionEnd >= 0) {
                        this$04.getEditText().setSelection(selectionEnd);
                    }
                    this$04.refreshEndIconDrawableState();
                    return;
                }
                return;
            default:
                // No screen uses another type; the branch only throws.
                throw null;
        }
    }
}
