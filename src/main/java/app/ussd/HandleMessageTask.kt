package app.ussd

import com.zenterex.automation.service.AutomationForegroundService
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body that hands both strings to the service.
 */
internal fun AutomationForegroundService.handleMessageTask(
    sender: String,
    body: String
): suspend CoroutineScope.() -> Unit = {
    handleMessage(sender, body)
}
