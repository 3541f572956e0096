/*
 * Uploads a voice file, then sends a chat.send control message with the returned attachment id;
 * sendingMedia is cleared either way.
 */
package com.lorrotix.nativeapp

import java.io.File
import kotlinx.coroutines.flow.update
import org.json.JSONObject

internal suspend fun AppRepository.finishVoiceMessage(voiceFile: File, authToken: String, peerId: String) {
    val result = runCatching {
        val attachment = api.uploadVoiceAttachment(currentRegion(), authToken, voiceFile)
        sendControl(JSONObject().put("type", "chat.send").put("recipientId", peerId).put("attachmentId", attachment.id))
    }
    result.onSuccess {
        _state.update { it.copy(sendingMedia = false) }
    }.onFailure { throwable ->
        _state.update { it.copy(sendingMedia = false) }
        showError(throwable)
    }
    // The file is deleted whether the upload succeeded or failed.
    voiceFile.delete()
}
