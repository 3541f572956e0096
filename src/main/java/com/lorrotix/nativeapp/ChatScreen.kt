/*
 * Renders one conversation: a top bar, a lazily built message list that scrolls to the newest
 * entry, and a composer row that switches between attach, cancel-edit, record and send buttons.
 * The draft text, the id of the message being edited and the message awaiting delete confirmation
 * live in local state keyed on peerId, so switching chats resets them. ChatListItem receives those
 * states for each row. ChatMessageItem draws a bubble whose long-press menu reports copy, edit and
 * delete through callbacks. AttachmentPreview requests preview loading and shows whatever bitmap
 * AppState holds.
 */
package com.lorrotix.nativeapp

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

@Composable
internal fun ChatScreen(state: AppState, peerId: String, repository: AppRepository) {
    val context = LocalContext.current
    // A peer missing from state.people still opens the chat, titled "Чат".
    val peer = state.people.firstOrNull { it.id == peerId }
    val messages = state.messages[peerId].orEmpty()
    val text = remember(peerId) { mutableStateOf("") }
    // An empty string means no message is being edited; the composer tests isEmpty and isNotEmpty
    // rather than null.
    val editingMessageId = remember(peerId) { mutableStateOf("") }
    val deleteCandidate = remember(peerId) { mutableStateOf<ChatMessage?>(null) }
    // Picked URIs go straight to sendMedia for this peer; cancelling the picker yields an empty
    // list, which is passed on as well.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        repository.sendMedia(uris, peerId)
    }
    val listState = rememberLazyListState()
    // Keyed on the count, so adding or removing a message scrolls to the last index, while edits
    // that keep the count leave the list where it is.
    LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.scrollToItem(messages.size - 1) }
    Column(Modifier.fillMaxSize()) {
        TopBar(peer?.name ?: "Чат", repository::back, LorroTixAppComposables.chatBackIcon)
        if (state.sendingMedia) {
            Text("Отправка…", Modifier.padding(horizontal = 16.dp), color = Color.Gray)
            LinearProgressIndicator(Modifier.fillMaxWidth(), color = Blue)
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState) {
            // Rows are keyed by message id, so each bubble's remembered menu state follows its
            // message when positions shift.
            items(
                count = messages.size,
                key = ItemKeyLookup({ (it as ChatMessage).id }, messages),
                contentType = ItemContentTypeLookup(NullItemMapper, messages),
            ) { index ->
                ChatListItem(messages, index, state, peerId, repository, editingMessageId, text, deleteCandidate, context)
            }
        }
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // While editing, the attach button gives way to one that abandons the edit and clears
            // the draft; otherwise attaching is disabled during an upload.
            if (editingMessageId.value.isNotEmpty()) {
                IconButton(
                    onClick = {
                        editingMessageId.value = ""
                        text.value = ""
                    },
                    content = LorroTixAppComposables.cancelEditIcon,
                )
            } else {
                IconButton(
                    onClick = {
                        picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
                    },
                    enabled = !state.sendingMedia,
                    content = LorroTixAppComposables.attachIcon,
                )
            }
            OutlinedTextField(
                value = text.value,
                onValueChange = { text.value = it.take(4_000) },
                placeholder = { Text("Сообщение") },
                modifier = Modifier.weight(1f),
            )
            // Blank text outside edit mode shows the record button, which starts recording or
            // stops a running one for this peer; whitespace-only text counts as blank.
            if (text.value.isBlank() && editingMessageId.value.isEmpty()) {
                IconButton(onClick = {
                    if (state.recordingVoice) repository.stopVoiceRecording(peerId) else repository.startVoiceRecording()
                }) {
                    Icon(
                        painterResource(if (state.recordingVoice) R.drawable.ic_stop else R.drawable.ic_mic),
                        contentDescription = if (state.recordingVoice) "Остановить и отправить" else "Записать голосовое",
                        tint = if (state.recordingVoice) Color(0xFFD93025) else Blue,
                    )
                }
            } else {
                // editMessage and sendText each return a Boolean, and the draft and edit id are
                // cleared only on true, so a send that returns false keeps the typed text.
                IconButton(onClick = {
                    val sent = if (editingMessageId.value.isNotEmpty()) {
                        repository.editMessage(editingMessageId.value, text.value)
                    } else {
                        repository.sendText(peerId, text.value)
                    }
                    if (sent) {
                        editingMessageId.value = ""
                        text.value = ""
                    }
                }) {
                    Icon(painterResource(R.drawable.ic_send), contentDescription = "Отправить", tint = Blue)
                }
            }
        }
        if (state.recordingVoice) Text("Идёт запись…", Modifier.padding(8.dp), color = Color(0xFFD93025))
    }
    // Confirming clears the candidate before deleteMessageForMe, so the dialog leaves composition
    // on the same state change; dismissing or cancelling only clears it.
    deleteCandidate.value?.let { message ->
        AlertDialog(
            onDismissRequest = { deleteCandidate.value = null },
            text = LorroTixAppComposables.deleteMessageWarning,
            confirmButton = {
                TextButton(
                    onClick = {
                        deleteCandidate.value = null
                        repository.deleteMessageForMe(message)
                    },
                    content = LorroTixAppComposables.deleteMessageLabel,
                )
            },
            dismissButton = {
                TextButton(onClick = { deleteCandidate.value = null }, content = LorroTixAppComposables.cancelMessageDeletionLabel)
            },
        )
    }
}

/**
 * Draws one bubble, aligned to the end in a blue tint for own messages and to the start in grey
 * for others; a tap opens the attachment if there is one, and a long press opens the menu.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ChatMessageItem(
    message: ChatMessage,
    me: Boolean,
    peerId: String,
    state: AppState,
    repository: AppRepository,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onCopy: () -> Unit,
) {
    val menu = remember { mutableStateOf(false) }
    val attachment = message.attachment
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = if (me) Arrangement.End else Arrangement.Start,
    ) {
        Box {
            Column(
                Modifier.widthIn(max = 300.dp)
                    .background(if (me) Color(0xFFDCEBFF) else Color(0xFFF1F3F5), RoundedCornerShape(12.dp))
                    .combinedClickable(
                        onClick = { if (attachment != null) repository.openMedia(peerId, attachment) },
                        onLongClick = { menu.value = true },
                    )
                    .padding(10.dp),
            ) {
                if (attachment != null) AttachmentPreview(attachment, state, repository)
                // A missed call shows its label instead of the body: callWithVideo false gives the
                // audio label, while true or null give the generic one.
                when {
                    message.kind == ChatMessageKind.MISSED_CALL ->
                        Text(if (message.callWithVideo == false) "Пропущенный аудиозвонок" else "Пропущенный звонок", color = Color(0xFFD93025))
                    message.body.isNotEmpty() -> Text(message.body, color = Dark)
                }
                // listOfNotNull drops absent parts, so an edited own message that was read shows
                // "изменено · прочитано", and an unedited incoming one shows no status.
                val status = listOfNotNull(
                    "изменено".takeIf { message.editedAt != null },
                    (if (message.readAt != null) "прочитано" else "отправлено").takeIf { me },
                )
                if (status.isNotEmpty()) Text(status.joinToString(" · "), color = Color.Gray)
            }
            DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
                // Copy needs a body, edit needs an own plain chat message without an attachment,
                // and delete is always offered.
                if (message.body.isNotEmpty()) {
                    DropdownMenuItem(text = LorroTixAppComposables.copyMenuLabel, onClick = {
                        menu.value = false
                        onCopy()
                    })
                }
                if (me && message.kind == ChatMessageKind.CHAT && attachment == null) {
                    DropdownMenuItem(text = LorroTixAppComposables.editMenuLabel, onClick = {
                        menu.value = false
                        onEdit()
                    })
                }
                DropdownMenuItem(text = LorroTixAppComposables.deleteMenuLabel, onClick = {
                    menu.value = false
                    onDelete()
                })
            }
        }
    }
}

@Composable
private fun AttachmentPreview(attachment: MediaAttachment, state: AppState, repository: AppRepository) {
    // Voice messages draw a fixed row and return before the preview effect, so a preview is never
    // requested for audio.
    if (attachment.isAudio) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(painterResource(R.drawable.ic_play), contentDescription = "Голосовое сообщение", tint = Blue)
            Text("Голосовое сообщение", Modifier.padding(start = 8.dp), color = Dark)
        }
        return
    }
    // Runs once per attachment id, not on each recomposition; the result arrives through
    // state.mediaPreviews.
    LaunchedEffect(attachment.id) { repository.loadPreview(attachment) }
    val bitmap = state.mediaPreviews[attachment.id]
    if (bitmap != null) {
        Image(
            bitmap.asImageBitmap(),
            contentDescription = attachment.name,
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(220.dp, 160.dp),
        )
    } else {
        Box(Modifier.size(220.dp, 160.dp).background(Color(0xFFCED4DA)), contentAlignment = Alignment.Center) {
            // The placeholder shows the loading label while the id is in mediaPreviewLoading, and
            // the file name otherwise, for example before loading starts or when no bitmap has
            // arrived.
            Text(if (attachment.id in state.mediaPreviewLoading) "Загрузка…" else attachment.name, color = Dark)
        }
    }
    // Videos use the same thumbnail path, with a caption added under it.
    if (attachment.isVideo) Text("Видео", color = Color.Gray)
}
