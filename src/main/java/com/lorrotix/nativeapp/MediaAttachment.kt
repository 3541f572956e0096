/*
 * Describes a downloadable attachment with its hash and an optional preview. isImage, isVideo and
 * isAudio test only the case-sensitive MIME type prefix.
 */
package com.lorrotix.nativeapp

data class MediaAttachment(
    val id: String,
    val mimeType: String,
    val name: String,
    val sizeBytes: Long,
    val sha256: String,
    val downloadPath: String,
    val preview: MediaAttachmentPreview? = null,
) {
    val isImage: Boolean
        get() = mimeType.startsWith("image/")

    val isVideo: Boolean
        get() = mimeType.startsWith("video/")

    val isAudio: Boolean
        get() = mimeType.startsWith("audio/")
}
