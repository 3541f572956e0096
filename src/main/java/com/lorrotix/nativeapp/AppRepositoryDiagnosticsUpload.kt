/*
 * After an optional delay, uploads a diagnostics snapshot only when both a token and a snapshot
 * exist, ignoring any upload failure.
 */
package com.lorrotix.nativeapp

import kotlinx.coroutines.delay

internal suspend fun AppRepository.scheduleDiagnosticsUpload(delayMs: Long) {
    try {
        if (delayMs > 0) {
            delay(delayMs)
        }
        val authToken = token ?: return
        val entries = DiagnosticLog.snapshot() ?: return
        runCatching { api.uploadDiagnostics(currentRegion(), authToken, entries) }
    } finally {
        // Cleared on every exit, including the early returns and cancellation during the delay.
        diagnosticsUploadScheduled.set(false)
    }
}
