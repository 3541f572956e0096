package com.lorrotix.nativeapp

object MediaAttachmentSelector : Function1<ChatMessage, MediaAttachment?> {
    /**
     * Gives null for messages without an attachment, so callers must handle absence.
     */
    override fun invoke(it: ChatMessage): MediaAttachment? {
        return it.attachment
    }
}
