package app.notification;

import android.app.Notification;

import com.zenterex.automation.service.AutomationForegroundService;

public abstract class ForegroundServiceHelper {
    public static void startForeground(
            AutomationForegroundService service,
            Notification notification
    ) {
        // 1073741824 is the special-use foreground service type.
        service.startForeground(
                1001,
                notification,
                1073741824
        );
    }
}
