package app.notification;

import android.app.Notification;

import com.zenterex.automation.service.AutomationForegroundService;

public abstract class ForegroundServiceHelper {
    public static void startForeground(
            AutomationForegroundService service,
            Notification notification
    ) {
        // -1 (ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST) takes the type the manifest declares.
        service.startForeground(
                1001,
                notification,
                -1
        );
    }
}
