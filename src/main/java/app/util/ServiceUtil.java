package app.util;

import android.app.ActivityManager;
import android.content.Context;

import com.zenterex.automation.service.AutomationForegroundService;

import java.util.List;

public final class ServiceUtil {
    private ServiceUtil() {
    }

    /** True when the automation foreground service of this app is running. */
    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        // For its own services an app still gets the full answer from getRunningServices.
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services == null) {
            return false;
        }
        String name = AutomationForegroundService.class.getName();
        for (ActivityManager.RunningServiceInfo info : services) {
            if (info.service != null && name.equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
