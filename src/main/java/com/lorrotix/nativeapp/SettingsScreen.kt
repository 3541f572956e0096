/*
 * Holds the settings screen, the user-management screen and the TopBar they share. Settings keeps
 * a local draft of name and region, seeded from the current profile and saved through
 * repository.saveProfile. Video quality, the update check and install, and navigation all go
 * straight to repository calls. User management lists people and asks for confirmation in an
 * AlertDialog before repository.deleteUser; the person awaiting confirmation is held in a local
 * candidate state.
 */
package com.lorrotix.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun SettingsScreen(state: AppState, repository: AppRepository) {
    // Keyed on state.me: a new profile object, for example after a save, resets the draft to the
    // saved name. Otherwise typed text survives recompositions.
    val name = remember(state.me) { mutableStateOf(state.me?.name.orEmpty()) }
    // With no profile yet, the draft starts from repository.currentRegion().
    val region = remember(state.me) { mutableStateOf(state.me?.region ?: repository.currentRegion()) }
    Column(Modifier.fillMaxSize()) {
        TopBar("Настройки", repository::back, LorroTixAppComposables.settingsBackIcon)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // This summary shows the saved values, not the draft, so it only changes once the
            // profile in state changes.
            Text("${state.me?.name.orEmpty()} · ${(state.me?.region ?: repository.currentRegion()).shortTitle}", color = Color.Gray)
            OutlinedTextField(
                value = name.value,
                onValueChange = { name.value = it.take(40) },
                label = LorroTixAppComposables.settingsNameLabel,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            RegionChooser(region)
            // The draft is sent as typed; a blank name is rejected by the repository with an
            // error, as AccountTest shows.
            Button(
                onClick = { repository.saveProfile(name.value, region.value) },
                modifier = Modifier.fillMaxWidth(),
                content = LorroTixAppComposables.saveLabel,
            )
            Text("Качество видео", style = MaterialTheme.typography.titleMedium, color = Dark)
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // The chip selection comes from state rather than local state, so a tap shows only
                // after the repository updates videoQualityPreference.
                VideoQualityPreference.entries.forEach { entry ->
                    FilterChip(
                        selected = state.videoQualityPreference == entry,
                        onClick = { repository.setVideoQualityPreference(entry) },
                        label = { Text(entry.title) },
                    )
                }
            }
            OutlinedButton(
                onClick = repository::checkForUpdate,
                modifier = Modifier.fillMaxWidth(),
                content = LorroTixAppComposables.checkUpdatesLabel,
            )
            state.updateMessage?.let { Text(it, color = Dark) }
            // The install button appears only while state.availableUpdate is non-null, and its
            // label carries that update's versionName.
            state.availableUpdate?.let { update ->
                Button(onClick = repository::installUpdate, modifier = Modifier.fillMaxWidth()) {
                    Text("Установить ${update.versionName}")
                }
            }
            OutlinedButton(
                onClick = repository::openUserManagement,
                modifier = Modifier.fillMaxWidth(),
                content = LorroTixAppComposables.userManagementLabel,
            )
        }
    }
}

@Composable
internal fun UserManagementScreen(state: AppState, repository: AppRepository) {
    // A non-null value is the person awaiting confirmation and shows the dialog; null hides it.
    val candidate = remember { mutableStateOf<Person?>(null) }
    val people = state.people
    Column(Modifier.fillMaxSize()) {
        TopBar("Пользователи", repository::back, LorroTixAppComposables.userManagementBackIcon)
        LazyColumn(Modifier.fillMaxSize()) {
            // The same index-based pattern as the contact list, using the user-management key and
            // content-type helpers.
            items(
                count = people.size,
                key = UserManagementKeyAt({ it.id }, people),
                contentType = UserManagementContentTypeAt(UserManagementNullContentType, people),
            ) { index ->
                val person = people[index]
                Row(Modifier.fillMaxWidth().padding(16.dp, 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(person.name, Modifier.weight(1f), color = Dark)
                    // The button is disabled while the person is online. Its click handler is
                    // built by SelectDeleteCandidate from the person and the candidate state.
                    TextButton(onClick = SelectDeleteCandidate(person, candidate), enabled = !person.online) {
                        // PersonActionLabel returns a RowScope composable, which is invoked here
                        // with the button's row scope.
                        PersonActionLabel(person)(this)
                    }
                }
            }
        }
    }
    // The dialog sits outside the list. Confirming clears the candidate before deleting, so the
    // dialog closes at once; dismissing or cancelling only clears it.
    candidate.value?.let { person ->
        AlertDialog(
            onDismissRequest = { candidate.value = null },
            title = { Text(person.name) },
            text = LorroTixAppComposables.deleteUserWarning,
            confirmButton = {
                TextButton(
                    onClick = {
                        candidate.value = null
                        repository.deleteUser(person)
                    },
                    content = LorroTixAppComposables.deleteUserForeverLabel,
                )
            },
            dismissButton = {
                TextButton(onClick = { candidate.value = null }, content = LorroTixAppComposables.cancelUserDeletionLabel)
            },
        )
    }
}

/**
 * The back icon is a slot, so each screen passes its own icon instance.
 */
@Composable
internal fun TopBar(title: String, onBack: () -> Unit, backIcon: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack, content = backIcon)
        Text(title, style = MaterialTheme.typography.titleLarge, color = Dark)
    }
}
