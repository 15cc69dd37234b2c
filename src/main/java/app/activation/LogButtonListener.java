/*
 * Handles log-screen button clicks by kind. Only kind 3 does anything: it asks for confirmation
 * before any log rows are deleted.
 */
package app.activation;

import android.view.View;

import app.automation.log.AutomationLogDao;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zenterex.automation.R;

/** Click listener of the log screen; kind 3 is the clear button: it asks first, then clears. */
public final class LogButtonListener implements View.OnClickListener {
    public final LogFragment fragment;
    public final int kind;
    public final AutomationLogDao dao;

    public LogButtonListener(LogFragment fragment, int kind, AutomationLogDao dao) {
        this.fragment = fragment;
        this.kind = kind;
        this.dao = dao;
    }

    @Override
    public void onClick(View view) {
        switch (this.kind) {
            // Deleting is left to ClearLogsListener on the positive button. The negative button
            // has no listener, so it only dismisses the dialog and the logs stay as they are.
            case 3:
                new MaterialAlertDialogBuilder(this.fragment.requireContext())
                        .setTitle(R.string.log_clear_title)
                        .setMessage(R.string.log_clear_message)
                        .setPositiveButton(R.string.log_clear_confirm, new ClearLogsListener(this.fragment, this.dao))
                        .setNegativeButton(R.string.log_clear_cancel, null)
                        .show();
                break;
            default:
                break;
        }
    }
}
