/*
 * Models one chat message as the app holds it, with its kind mapped from a wire string.
 */
package com.lorrotix.nativeapp

enum class ChatMessageKind(val wireValue: String) {
    CHAT("chat"),
    MISSED_CALL("missed-call");

    companion object {
        /** Unknown or missing kinds are shown as ordinary chat messages. */
        fun fromWire(value: String?): ChatMessageKind = entries.firstOrNull { it.wireValue == value } ?: CHAT
    }
}

/**
 * Timestamps are nullable; ChatMessageItem shows the edited label when editedAt is set and the
 * read label when readAt is set, and treats a null callWithVideo like true.
 */
data class ChatMessage(
    val id: String,
    val senderId: String,
    val recipientId: String,
    val body: String,
    val createdAt: Long,
    val deliveredAt: Long? = null,
    val readAt: Long? = null,
    val editedAt: Long? = null,
    val attachment: MediaAttachment? = null,
    val kind: ChatMessageKind = ChatMessageKind.CHAT,
    val callId: String? = null,
    val callWithVideo: Boolean? = null,
)
