package app.ussd

import com.zenterex.automation.service.AutomationForegroundService

/**
 * Handler that processes each received list while holding the service's dialMutex.
 */
internal fun AutomationForegroundService.batchProcessor(): suspend (List<*>) -> Unit = { work ->
    dialMutex.lock()
    try {
        // Holding dialMutex keeps batches from overlapping. The finally block releases it even if
        // processBatch throws.
        processBatch(work)
    } finally {
        dialMutex.unlock()
    }
}
