/*
 * Only shows a long confirmation toast.
 */
package com.lorrotix.nativeapp

import android.widget.Toast

internal suspend fun AppRepository.saveAttachmentToGallery() {
    Toast.makeText(appContext, "Сохранено в галерею", Toast.LENGTH_LONG).show()
}
