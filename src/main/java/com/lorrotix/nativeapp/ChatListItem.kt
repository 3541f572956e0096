/*
 * Renders one chat row: it picks the message by index, checks whether the current user sent it,
 * and builds remembered edit, delete and copy callbacks that it passes to ChatMessageItem. The
 * edit and delete callbacks only write to state holders owned by the caller.
 */
package com.lorrotix.nativeapp

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.ChatListItem(
    items: List<ChatMessage>,
    index: Int,
    state: AppState,
    peerId: String,
    repository: AppRepository,
    editingMessageId: MutableState<String>,
    text: MutableState<String>,
    deleteCandidate: MutableState<ChatMessage?>,
    context: Context,
) {
    val message = items[index]
    val me = message.senderId == state.me?.id
    // The message is one of the keys, so a changed message gets a new lambda that reads its
    // current id and body.
    val onEdit = remember(editingMessageId, message, text) {
        {
            editingMessageId.value = message.id
            text.value = message.body
        }
    }
    val onDelete = remember(deleteCandidate, message) { { deleteCandidate.value = message } }
    val onCopy = remember(context, message) {
        {
            val clipboard = context.getSystemService(ClipboardManager::class.java)
            // If the clipboard service is null, the copy is skipped without notice, but the toast
            // below still shows on older versions.
            clipboard?.setPrimaryClip(ClipData.newPlainText("Сообщение", message.body))
            // Android 13+ shows its own confirmation for clipboard copies.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
                Toast.makeText(context, "Сообщение скопировано", Toast.LENGTH_SHORT).show()
            }
        }
    }
    ChatMessageItem(
        message,
        me,
        peerId,
        state,
        repository,
        onEdit,
        onDelete,
        onCopy,
    )
}
