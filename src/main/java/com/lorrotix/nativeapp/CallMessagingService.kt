/*
 * Handles incoming push data messages by dispatching on the "type" field, either showing an
 * incoming-call notification or passing a chat message to the app repository. Every payload field
 * is checked before use: ids must parse as UUIDs or the push is dropped, text is trimmed and
 * length-capped, and blank names fall back to a fixed placeholder. Pushes of any other type are
 * ignored.
 */
package com.lorrotix.nativeapp

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.UUID

class CallMessagingService : FirebaseMessagingService() {
    override fun onRegistered(installationId: String) {
        (application as LorroTixApplication).repository.onFcmRegistered(installationId)
    }

    override fun onUnregistered(installationId: String) {
        (application as LorroTixApplication).repository.onFcmUnregistered(installationId)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        when (message.data["type"]) {
            "incoming-call" -> receiveIncomingCall(message)
            "chat-message" -> receiveChatMessage(message)
        }
    }

    private fun receiveIncomingCall(message: RemoteMessage) {
        val callId = message.data["callId"].orEmpty()
        // A callId that is not a UUID drops the push without a notification, and so does a missing
        // one, which becomes an empty string.
        if (runCatching { UUID.fromString(callId) }.isFailure) return
        val callerId = message.data["callerId"].orEmpty().take(80)
        val callerName = message.data["callerName"].orEmpty()
            .trim()
            .take(40)
            .ifBlank { "Собеседник" }
        // Video is the default, because only the exact string "false" makes this an audio call.
        val withVideo = message.data["withVideo"] != "false"

        IncomingCallNotifier.show(
            context = this,
            callId = callId,
            callerId = callerId,
            callerName = callerName,
            withVideo = withVideo,
        )
    }

    private fun receiveChatMessage(message: RemoteMessage) {
        val messageId = message.data["messageId"].orEmpty()
        val senderId = message.data["senderId"].orEmpty()
        val recipientId = message.data["recipientId"].orEmpty()
        // All three ids must be UUIDs, so one bad id drops the whole message.
        if (listOf(messageId, senderId, recipientId).any { runCatching { UUID.fromString(it) }.isFailure }) return

        val body = message.data["body"].orEmpty().trim().take(4_000)
        val kind = ChatMessageKind.fromWire(message.data["kind"])
        // An empty body drops only a chat message, because the other kinds carry no text.
        if (body.isBlank() && kind == ChatMessageKind.CHAT) return
        // A missing, non-numeric, zero or negative timestamp falls back to the time of receipt.
        val createdAt = message.data["createdAt"]?.toLongOrNull()?.takeIf { it > 0L }
            ?: System.currentTimeMillis()
        val senderName = message.data["senderName"].orEmpty()
            .trim()
            .take(40)
            .ifBlank { "Собеседник" }
        // An invalid callId becomes null instead of rejecting the message.
        val callId = message.data["callId"]?.takeIf { runCatching { UUID.fromString(it) }.isSuccess }
        val callWithVideo = message.data["callWithVideo"]?.toBooleanStrictOrNull()
        // A missed call removes the incoming-call notification for that call if it is still shown.
        if (kind == ChatMessageKind.MISSED_CALL && callId != null) {
            IncomingCallNotifier.cancel(this, callId)
        }

        (application as LorroTixApplication).repository.receivePushMessage(
            ChatMessage(
                id = messageId,
                senderId = senderId,
                recipientId = recipientId,
                body = if (kind == ChatMessageKind.CHAT) body else "",
                createdAt = createdAt,
                kind = kind,
                callId = callId,
                callWithVideo = callWithVideo,
            ),
            senderName = senderName,
        )
    }
}
