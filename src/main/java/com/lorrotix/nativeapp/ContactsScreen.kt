/*
 * Draws the contact list: a header with the user's name, connection status and a settings button,
 * then one row per person in AppState.people. The list rows are built through ContactsKeyAt,
 * ContactsContentTypeAt and ContactsItemContent, which each receive the same people list.
 * PersonRow is the single-row layout: a tap on the row opens the chat, and two icon buttons start
 * an audio call or an invite.
 */
package com.lorrotix.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun ContactsScreen(state: AppState, repository: AppRepository) {
    // Read once, so the count, key and content-type lookups below all index the same list.
    val people = state.people
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(state.me?.name ?: "LorroTix", style = MaterialTheme.typography.titleLarge, color = Dark)
                // The connected flag is set by ControlSocketListener: true on open, false when the
                // current socket closes or fails.
                Text(if (state.connected) "Подключено" else "Подключение…", color = Color.Gray)
            }
            IconButton(onClick = repository::openSettings, content = LorroTixAppComposables.settingsIcon)
        }
        // The LazyColumn below is still composed with zero items, so this message is the only
        // visible content.
        if (people.isEmpty()) Text("Пока здесь никого нет", Modifier.padding(16.dp), color = Color.Gray)
        LazyColumn(Modifier.fillMaxSize()) {
            // Rows are addressed by index, so the item lambda and the key and content-type helpers
            // must all index people in the same order.
            items(
                count = people.size,
                key = ContactsKeyAt({ it.id }, people),
                contentType = ContactsContentTypeAt(ContactsNullContentType, people),
            ) { index -> ContactsItemContent(people, repository)(this, index) }
        }
    }
}

@Composable
internal fun PersonRow(person: Person, onChat: () -> Unit, onCall: () -> Unit, onInvite: () -> Unit) {
    // The whole row opens the chat, while the icon buttons inside it handle their own taps.
    Row(Modifier.fillMaxWidth().clickable(onClick = onChat).padding(16.dp, 12.dp), verticalAlignment = Alignment.CenterVertically) {
        // The Box has no content, so the 6 dp padding alone gives the dot its size: green when
        // online, light grey otherwise.
        Box(Modifier.padding(end = 12.dp).background(if (person.online) Color(0xFF2E9E44) else Color.LightGray, CircleShape).padding(6.dp))
        Column(Modifier.weight(1f)) {
            Text(person.name, fontWeight = FontWeight.SemiBold, color = Dark)
            Text(if (person.online) "В сети" else "Не в сети", color = Color.Gray)
        }
        // The badge appears only for a positive count; for example, 3 unread messages shows "3".
        if (person.unreadCount > 0) {
            Text(
                person.unreadCount.toString(),
                color = Color.White,
                modifier = Modifier.background(Blue, CircleShape).padding(horizontal = 8.dp, vertical = 2.dp),
            )
        }
        IconButton(onClick = onCall, content = LorroTixAppComposables.audioCallIcon)
        IconButton(onClick = onInvite, content = LorroTixAppComposables.videoCallIcon)
    }
}
