/*
 * Routes the system back press on the activation screen to showBlockedStatus, the same call its
 * back button makes. The callback is created enabled, so it takes the back press as soon as it is
 * registered.
 */
package app.activation;

import androidx.activity.OnBackPressedCallback;

import com.zenterex.automation.ui.ActivationActivity;

/** Back press on the activation screen (kind 0): same as its back button. */
public final class BackPressCallback extends OnBackPressedCallback {
    private final ActivationActivity activity;

    public BackPressCallback(ActivationActivity activity, int kind) {
        super(true);
        this.activity = activity;
    }

    @Override
    public void handleOnBackPressed() {
        activity.showBlockedStatus();
    }
}
