package app.ussd

import com.zenterex.automation.service.AutomationForegroundService
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body that hands both strings to the service.
 */
internal fun AutomationForegroundService.dialAndroidNotificationQueue(
    first: String,
    second: String
): suspend CoroutineScope.() -> Unit = {
    handleMessage(first, second)
}
