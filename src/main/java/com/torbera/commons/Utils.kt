package com.torbera.commons

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeout

/**
 * Runs block in coroutineScope, so its failures go to that scope; on timeout the task is cancelled
 * and the timeout exception is rethrown.
 */
suspend fun<T> withTimeout(timeoutMillis: Long, coroutineScope: CoroutineScope, block: suspend () -> T): T{
    val deferred = coroutineScope.async { block() }
    try {
        // This two-argument call resolves to kotlinx withTimeout, not this three-argument
        // function.
        return withTimeout(timeoutMillis){
            deferred.await()
        }
    } catch (ex: TimeoutCancellationException){
        try {
            deferred.cancel()
        }catch (t: Exception){
            // cancellation failures are ignored
        }
        throw ex
    }
}
