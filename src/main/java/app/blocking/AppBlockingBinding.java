/*
 * Inflates the service-settings layout and looks up its form views once, so
 * ServiceSettingsFragment reads them as typed fields. Every lookup goes through
 * LockBinding.required, so a layout missing one of these ids fails at bind time with the missing
 * id's name.
 */
package app.blocking;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;
import com.zenterex.automation.R;

/** View binding of the service-settings tab (R.layout.fragment_service_settings). */
public final class AppBlockingBinding implements ViewBinding {
    public final ScrollView rootView;
    public final TextInputEditText serviceCodeInput;
    public final TextInputEditText merchantInput;
    public final TextInputEditText pin1Input;
    public final TextInputEditText pin2Input;
    public final TextInputEditText newPinInput;
    public final TextInputEditText confirmPinInput;
    public final LinearLayout layoutRemoveAppLock;
    public final MaterialSwitch removeAppLockSwitch;
    public final MaterialButton saveButton;

    private AppBlockingBinding(View view) {
        // The layout's root must be a ScrollView; any other root fails this cast.
        rootView = (ScrollView) view;
        serviceCodeInput = LockBinding.required(view, R.id.serviceCodeInput);
        merchantInput = LockBinding.required(view, R.id.merchantInput);
        pin1Input = LockBinding.required(view, R.id.pin1Input);
        pin2Input = LockBinding.required(view, R.id.pin2Input);
        newPinInput = LockBinding.required(view, R.id.newPinInput);
        confirmPinInput = LockBinding.required(view, R.id.confirmPinInput);
        layoutRemoveAppLock = LockBinding.required(view, R.id.layoutRemoveAppLock);
        removeAppLockSwitch = LockBinding.required(view, R.id.removeAppLockSwitch);
        saveButton = LockBinding.required(view, R.id.saveButton);
    }

    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    public static AppBlockingBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToParent false returns the layout root itself instead of the
        // parent. The parent still supplies the layout params, and the view is added by hand when
        // asked.
        View view = inflater.inflate(R.layout.fragment_service_settings, parent, false);
        if (attachToParent) {
            // parent must be non-null here whenever attachToParent is true.
            parent.addView(view);
        }
        return new AppBlockingBinding(view);
    }
}
