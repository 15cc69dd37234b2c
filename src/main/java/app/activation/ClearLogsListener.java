package app.activation;

import android.content.DialogInterface;

import app.automation.log.AutomationLogDao;
import androidx.lifecycle.LifecycleOwnerKt;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

/**
 * Dialog button action: launches RunLogMaintenance with the DAO from the fragment's view lifecycle
 * owner. The dialog and the button index are ignored.
 */
public final class ClearLogsListener implements DialogInterface.OnClickListener {
    public final AutomationLogDao dao;

    public final LogFragment fragment;

    public ClearLogsListener(LogFragment logFragment, AutomationLogDao automationLogDao) {
        this.fragment = logFragment;
        this.dao = automationLogDao;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this.fragment.getViewLifecycleOwner()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new RunLogMaintenance(this.dao, null));
    }
}
