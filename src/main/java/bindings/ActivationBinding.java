package bindings;

import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * View binding of the activation screen (layout 0x7f0b001c). ActivationActivity.onCreate looks the
 * views up and fills the fields one by one.
 */
public final class ActivationBinding {
    public ScrollView root;
    public MaterialButton buttonActivate;
    public MaterialButton buttonBackHome;
    public MaterialButton buttonSecondary;
    public MaterialButton buttonTertiary;
    public MaterialCardView cardNetworkRestore;
    public TextInputEditText activationKeyInput;
    public TextInputLayout layoutActivationKey;
    public TextView textAppVersion;
    public TextView textDeviceFingerprint;
    public TextView textDeviceId;
    public TextView textStatusMessage;

    /** kind 0: the activation screen, the only binding of this class. */
    public ActivationBinding(int kind) {
    }
}
