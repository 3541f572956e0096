/*
 * Uploads each selected attachment in order, adding a preview for videos, and sends one chat.send
 * control message per attachment. The first failure stops the remaining attachments and is shown
 * as an error, while sendingMedia is cleared either way.
 */
package com.lorrotix.nativeapp

import android.net.Uri
import kotlinx.coroutines.flow.update
import org.json.JSONObject
import java.io.File

@Suppress("TooGenericExceptionCaught", "SwallowedException")
internal suspend fun AppRepository.sendAttachments(selected: List<Uri>, authToken: String, peerId: String) {
    val result = runCatching {
        selected.forEach { uri ->
            var uploaded = api.uploadAttachment(currentRegion(), authToken, appContext.contentResolver, uri)
            val preview = if (uploaded.isVideo) {
                createVideoPreview(uri)
            } else {
                null
            }
            if (preview != null) {
                // A failed preview upload is only logged, and the message still goes out with the
                // result of the first upload.
                runCatching {
                    api.uploadAttachmentPreview(currentRegion(), authToken, uploaded.id, preview)
                }.onSuccess { uploaded = it }
                    .onFailure {
                        DiagnosticLog.warn(
                            "chat.video.preview.upload.failed",
                            mapOf("errorClass" to it.javaClass.simpleName)
                        )
                    }
                // Deleted whether or not its upload succeeded.
                preview.delete()
            }
            val payload = JSONObject()
                .put("type", "chat.send")
                .put("recipientId", peerId)
                .put("attachmentId", uploaded.id)
            sendControl(payload)
        }
    }
    _state.update { it.copy(sendingMedia = false) }
    result.onFailure { showError(it) }
}
