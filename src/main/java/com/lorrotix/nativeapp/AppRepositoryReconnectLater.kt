/*
 * Waits 2 seconds unless immediate, then reauthenticates only if failedSocket is still the open
 * control socket.
 */
package com.lorrotix.nativeapp

import kotlinx.coroutines.delay
import okhttp3.WebSocket

internal suspend fun AppRepository.reconnectLater(failedSocket: WebSocket, immediate: Boolean = false) {
    if (!immediate) delay(2_000)
    if (control === failedSocket && !closedControl) reauthenticate()
}
