package app.license;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.zenterex.automation.license.model.LicenseStatus;

import java.lang.ref.WeakReference;

/**
 * Applies an enforcement result on the main thread: DeviceRevoked stops the automation and opens
 * the block screen in service-lock mode; any other denial stops the automation; an allowing
 * result clears both flags.
 */
public final class StatusResultHandler implements Runnable {

    public final LicenseStatus status;
    public final Context context;
    public final boolean isOnline;

    public StatusResultHandler(LicenseStatus status, Context context, boolean isOnline) {
        this.status = status;
        this.context = context;
        this.isOnline = isOnline;
    }

    @Override
    public final void run() {
        Log.i("LicenseEnforcement", "status=" + status.getClass().getSimpleName() + " online=" + isOnline);
        if (status instanceof LicenseStatus.DeviceRevoked) {
            AutomationState.deviceRevoked.set(true);
            AutomationState.disableAutomation(context);
            WeakReference<Activity> ref = LicenseEnforcement.activityRef;
            Activity activity = ref != null ? ref.get() : null;
            if (activity != null && !activity.isFinishing()) {
                AutomationState.launchStatusScreen(activity, status);
            } else {
                AutomationState.launchStatusScreen(context, status);
            }
        } else if (!status.getAllowsAutomationFeatures()) {
            AutomationState.licenseExpired.set(true);
            AutomationState.disableAutomation(context);
        } else {
            AutomationState.licenseExpired.set(false);
            AutomationState.deviceRevoked.set(false);
        }
    }
}
