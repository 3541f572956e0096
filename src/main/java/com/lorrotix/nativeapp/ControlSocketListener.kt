/*
 * Handles events for one region's control WebSocket and mirrors them into the repository. Each
 * event is logged and schedules a diagnostics upload. On open, under controlLock, it marks the
 * repository connected, flushes the pending action, and then marks the open peer's chat as read.
 * Each text frame is parsed as JSON and passed to handleControl. On close or failure it clears
 * connected only if this socket is still the repository's control socket, then launches
 * reconnectLater. A 401 handshake response skips the reconnect delay.
 */
package com.lorrotix.nativeapp

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

internal class ControlSocketListener(
    private val region: Region,
    private val appRepository: AppRepository,
) : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
        DiagnosticLog.info("control.connected", mapOf("region" to region.wireValue))
        appRepository.scheduleDiagnosticsUpload()
        synchronized(appRepository.controlLock) {
            appRepository._state.update { it.copy(connected = true) }
            appRepository.flushPendingAction()
        }
        val screen = appRepository._state.value.screen
        // Only the Chat and Media screens carry a peer, so any other screen skips markChatRead.
        val peerId = (screen as? AppScreen.Chat)?.peerId ?: (screen as? AppScreen.Media)?.peerId
        if (peerId != null) appRepository.markChatRead(peerId)
    }

    /**
     * A frame that is not a valid JSON object makes the JSONObject constructor throw here.
     */
    override fun onMessage(webSocket: WebSocket, text: String) = appRepository.handleControl(JSONObject(text))

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        DiagnosticLog.warn("control.closed", mapOf("code" to code))
        appRepository.scheduleDiagnosticsUpload()
        // A replaced socket closing after its successor opened leaves the new connection standing.
        synchronized(appRepository.controlLock) {
            if (appRepository.control === webSocket) appRepository._state.update { it.copy(connected = false) }
        }
        appRepository.scope.launch { appRepository.reconnectLater(webSocket) }
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        DiagnosticLog.error("control.failed", t, mapOf("httpStatus" to response?.code, "region" to region.wireValue))
        appRepository.scheduleDiagnosticsUpload()
        synchronized(appRepository.controlLock) {
            if (appRepository.control === webSocket) appRepository._state.update { it.copy(connected = false) }
        }
        appRepository.scope.launch { appRepository.reconnectLater(webSocket, immediate = response?.code == 401) }
    }
}
