package app.ussd

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

/**
 * Coroutine body that waits for [deferred] and returns its result.
 */
internal fun <T> awaitDeferred(deferred: Deferred<T>): suspend CoroutineScope.() -> T = {
    deferred.await()
}
