/*
 * Picks a chat message's attachment, giving null when it carries none.
 */
package com.lorrotix.nativeapp

object MediaAttachmentSelector : Function1<ChatMessage, MediaAttachment?> {
    override fun invoke(message: ChatMessage): MediaAttachment? {
        return message.attachment
    }
}
