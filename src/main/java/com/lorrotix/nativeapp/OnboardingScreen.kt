/*
 * First-run form: the user types a name, picks a region, and the button passes both to
 * repository.register. RegionChooser is shared with the settings screen; it edits the caller's
 * MutableState directly and keeps no state of its own.
 */
package com.lorrotix.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun OnboardingScreen(state: AppState, repository: AppRepository) {
    // Plain remember keeps the draft across recompositions but not across recreation of the
    // activity.
    val name = remember { mutableStateOf("") }
    // EU is preselected until the user picks another region.
    val region = remember { mutableStateOf(Region.EU) }
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
    ) {
        Text("LorroTix", style = MaterialTheme.typography.headlineMedium, color = Dark)
        OutlinedTextField(
            value = name.value,
            onValueChange = { name.value = it.take(40) },
            label = LorroTixAppComposables.onboardingNameLabel,
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        RegionChooser(region)
        // The name is passed untrimmed. The button is disabled while state.loading is true, which
        // blocks a second registration during one in progress.
        Button(
            onClick = { repository.register(name.value, region.value) },
            enabled = !state.loading,
            modifier = Modifier.fillMaxWidth(),
            content = LorroTixAppComposables.continueLabel,
        )
    }
}

@Composable
internal fun RegionChooser(region: MutableState<Region>) {
    Column {
        // One row per Region entry, in the enum's declaration order.
        Region.entries.forEach { entry ->
            Row(
                Modifier.fillMaxWidth().selectable(selected = region.value == entry, onClick = { region.value = entry }).padding(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onClick is null, so the radio button takes no taps of its own and the row
                // handles them.
                RadioButton(selected = region.value == entry, onClick = null)
                Text(entry.title, Modifier.padding(start = 8.dp))
            }
        }
    }
}
