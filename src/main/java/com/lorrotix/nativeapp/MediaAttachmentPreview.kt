/*
 * The type, size, hash and download path of an attachment's preview.
 */
package com.lorrotix.nativeapp

data class MediaAttachmentPreview(
    val mimeType: String,
    val sizeBytes: Long,
    val sha256: String,
    val downloadPath: String,
)
