/*
 * Puts the automation service into the foreground with the given notification.
 */
package app.notification;

import android.app.Notification;
import android.content.pm.ServiceInfo;

import com.zenterex.automation.service.AutomationForegroundService;

public abstract class ForegroundServiceHelper {
    /**
     * 1001 is the notification's id; posting another notification with this id replaces the one
     * shown for the service.
     */
    public static void startForeground(
            AutomationForegroundService service,
            Notification notification
    ) {
        // The service takes the foreground type that the manifest declares.
        service.startForeground(
                1001,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST
        );
    }
}
