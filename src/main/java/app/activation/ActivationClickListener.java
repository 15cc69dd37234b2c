/*
 * Handles every button of the activation screen through one listener whose type picks the action.
 * The restore and activate actions disable both buttons and run their licence calls on the IO
 * dispatcher through launchOffMain. That work hands back a Runnable, which the main thread runs
 * unless the activity has been destroyed by then. Both flows end in showResult or showMessage: a
 * licence that allows automation moves the activity on, and any other outcome writes a status
 * message and re-enables the buttons. The activity's activeJob is the state shared across clicks,
 * and each launch cancels the job held there before replacing it.
 */
package app.activation;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.lifecycle.LifecycleOwnerKt;

import app.license.RestoreResult;
import com.zenterex.automation.R;
import com.zenterex.automation.license.LicenseManager;
import com.zenterex.automation.license.model.LicenseStatus;
import com.zenterex.automation.ui.ActivationActivity;

import kotlin.Unit;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

/**
 * The activation screen's buttons. `type` selects the branch: 0 back/home, 1 restore the paid
 * licence from the server, 2 copy the device fingerprint, 3 activate with the entered key.
 */
public final class ActivationClickListener implements View.OnClickListener {
    public final ActivationActivity activity;
    public final int type;

    public ActivationClickListener(ActivationActivity activity, int type) {
        this.activity = activity;
        this.type = type;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                activity.showBlockedStatus();
                return;
            case 1:
                restoreFromServer();
                return;
            case 2:
                // The fingerprint goes to the clipboard under the clip label device_id, exactly as
                // LicenseManager returns it, and a short toast confirms the copy.
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("device_id", activity.licenseManager.deviceFingerprint()));
                Toast.makeText(activity, R.string.activation_device_id_copied, Toast.LENGTH_SHORT).show();
                return;
            // Type 3, and any value not listed above, activates with the entered key.
            default:
                activate();
        }
    }

    /** A blank key is refused on its field; any other key is checked off the main thread. */
    private void activate() {
        Editable text = activity.binding.activationKeyInput.getText();
        // A null Editable reads as the empty string, and trimming makes a key of only spaces count
        // as blank; for example, "  ABCD  " is checked as "ABCD".
        String key = StringsKt.trim((CharSequence) String.valueOf(text == null ? "" : text)).toString();
        if (key.isEmpty()) {
            activity.binding.layoutActivationKey.setError(activity.getString(R.string.activation_key_required));
            return;
        }
        // Clears an error left by an earlier blank attempt before the check starts.
        activity.binding.layoutActivationKey.setError(null);
        // Both buttons stay disabled until showMessage re-enables them. A successful activation
        // never re-enables them, because the activity moves on.
        setButtonsEnabled(false);
        LicenseManager manager = activity.licenseManager;
        launchOffMain(() -> {
            LicenseStatus status;
            try {
                // Runs on the IO thread, so the manager call may block; the key is checked against
                // the current wall-clock time.
                status = manager.activateWithKey(key, System.currentTimeMillis());
            } catch (RuntimeException e) {
                // A key that cannot be checked is a refused key.
                Log.w("ActivationActivity", "activation key could not be verified", e);
                status = LicenseStatus.InvalidActivation.INSTANCE;
            }
            // status is assigned in both the try and the catch, so it is not effectively final;
            // this copy is what the returned lambda may capture.
            LicenseStatus result = status;
            return () -> showResult(result);
        });
    }

    /**
     * Asks the server once (the button is the retry) for this device's paid licence; proceeds once the
     * local licence allows automation.
     */
    private void restoreFromServer() {
        setButtonsEnabled(false);
        LicenseManager manager = activity.licenseManager;
        launchOffMain(() -> {
            RestoreResult restore;
            LicenseStatus status;
            try {
                // The restore outcome only picks the message. Whether the screen proceeds is
                // decided by the validate() call right after, so a licence that is already valid
                // locally proceeds even when the server was unreachable.
                restore = manager.tryRestorePaidLicenseFromServer(manager.deviceFingerprint(), System.currentTimeMillis(), false);
                status = manager.validate(System.currentTimeMillis());
            } catch (RuntimeException e) {
                Log.w("ActivationActivity", "licence restore failed", e);
                // A thrown call counts as unreachable with an invalid status, which falls through
                // to the last else branch and shows the unreachable message.
                restore = RestoreResult.ServerUnreachable;
                status = LicenseStatus.InvalidActivation.INSTANCE;
            }
            RestoreResult outcome = restore;
            LicenseStatus result = status;
            return () -> {
                // NoNetwork, DeviceBlocked and NotLicensedOnServer each get their own message.
                // ServerUnreachable and any other outcome fall to the unreachable message.
                if (result instanceof LicenseStatus.Licensed && result.getAllowsAutomationFeatures()) {
                    showResult(result);
                } else if (outcome == RestoreResult.NoNetwork) {
                    // This message is looked up by the simple class name of a status, the same key
                    // that showResult uses for statuses it does not list.
                    showMessage(activity.getStatusMessage(LicenseStatus.NetworkRequiredForRestore.class.getSimpleName()));
                } else if (outcome == RestoreResult.DeviceBlocked) {
                    showMessage(activity.getStatusMessage(LicenseStatus.DeviceRevoked.class.getSimpleName()));
                } else if (outcome == RestoreResult.NotLicensedOnServer) {
                    showMessage(activity.getString(R.string.activation_restore_not_licensed));
                } else {
                    showMessage(activity.getString(R.string.activation_restore_unreachable));
                }
            };
        });
    }

    /**
     * Both flows end here. A Licensed status without automation features is not a success: it
     * matches none of the singletons and gets the generic message keyed by its simple class name,
     * as TrialExpired would.
     */
    private void showResult(LicenseStatus status) {
        if (status instanceof LicenseStatus.Licensed && status.getAllowsAutomationFeatures()) {
            ActivationActivity.proceedAfterActivation(activity);
        } else if (status == LicenseStatus.InvalidActivation.INSTANCE) {
            showMessage(activity.getString(R.string.activation_invalid));
        } else if (status == LicenseStatus.ActivationAlreadyUsed.INSTANCE) {
            showMessage(activity.getString(R.string.activation_already_used));
        } else if (status == LicenseStatus.ActivationServerRequired.INSTANCE) {
            showMessage(activity.getString(R.string.activation_server_required));
        } else if (status == LicenseStatus.ActivationCodeExpired.INSTANCE) {
            showMessage(activity.getString(R.string.activation_code_expired));
        } else {
            showMessage(activity.getStatusMessage(status.getClass().getSimpleName()));
        }
    }

    /**
     * Every failure path ends here, so this is where the buttons are re-enabled.
     */
    private void showMessage(String message) {
        activity.binding.textStatusMessage.setText(message);
        setButtonsEnabled(true);
    }

    private void setButtonsEnabled(boolean enabled) {
        activity.binding.buttonActivate.setEnabled(enabled);
        activity.binding.buttonSecondary.setEnabled(enabled);
    }

    /** Work that runs on the IO dispatcher and hands back what the main thread then does. */
    private interface Work {
        /**
         * Called once on the IO thread. The returned Runnable is run on the main thread without a
         * null check, so it must not be null.
         */
        Runnable run();
    }

    /** Runs work on IO in the activity's scope, its Job in activeJob; the result runs on the main thread. */
    private void launchOffMain(Work work) {
        // Cancels the previous click's job, so activeJob refers to the latest launch.
        if (activity.activeJob != null) {
            activity.activeJob.cancel(null);
        }
        activity.activeJob = BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), Dispatchers.getIO(),
                CoroutineStart.DEFAULT, (scope, cont) -> {
                    // The work runs synchronously on the IO dispatcher thread inside the coroutine
                    // block.
                    Runnable then = work.run();
                    activity.runOnUiThread(() -> {
                        // The result can arrive after the activity is gone; in that case nothing
                        // touches its views.
                        if (!activity.isDestroyed()) {
                            then.run();
                        }
                    });
                    // The block returns Unit directly, so the coroutine completes without
                    // suspending.
                    return Unit.INSTANCE;
                });
    }
}
