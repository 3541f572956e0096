/*
 * Calls authenticate(region) repeatedly until it succeeds or a client error makes it stop, waiting
 * longer after each failure. On success it clears the authenticating flag and passes the result to
 * finishAuthentication; every failure is logged first.
 */
package com.lorrotix.nativeapp

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal suspend fun AppRepository.authenticateContinuously(region: Region, preserveScreen: Boolean, initialDelayMs: Long) {
    // With initialDelayMs 0 the first attempt runs at once, and later waits are 2000, 4000, 8000,
    // 16000, then 30000 ms.
    var delayMs = initialDelayMs
    var unauthorizedRetries = 0
    while (true) {
        if (delayMs > 0) delay(delayMs)
        runCatching { authenticate(region) }
            .onSuccess {
                authenticating.set(false)
                finishAuthentication(region, it, preserveScreen)
                return
            }
            .onFailure { throwable ->
                DiagnosticLog.warn(
                    "auth.failed",
                    mapOf("errorClass" to throwable.javaClass.simpleName, "httpStatus" to (throwable as? ApiException)?.status, "region" to region.wireValue),
                )
                val apiError = throwable as? ApiException
                // The counter only grows on a 401 because of short-circuiting; the first 401
                // reaches 1 and retries, and the second reaches 2 and stops.
                if (apiError?.status == 401 && ++unauthorizedRetries > 1) {
                    // A second 401: stop retrying and show the error.
                    authenticating.set(false)
                    _state.update { it.copy(loading = false, connected = false, error = humanError(throwable)) }
                    return
                }
                // Any other 4xx ends the loop through showError, while a 5xx, a missing status or
                // a non-ApiException keeps retrying.
                if (apiError?.status != null && apiError.status in 400..499 && apiError.status != 401) {
                    authenticating.set(false)
                    showError(throwable)
                    return
                }
                // Exponential backoff capped at 30 seconds.
                delayMs = if (delayMs <= 0L) 2000L else (delayMs * 2).coerceAtMost(30_000L)
                _state.update { it.copy(loading = false, connected = false, error = null) }
            }
    }
}
