/*
 * Shows a person's label in a row: online people get a gray "В сети" (online), others get
 * "Удалить" (delete) in a fixed custom color.
 */
package com.lorrotix.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

class PersonActionLabel(
    private val person: Person,
) {
    @Composable
    operator fun invoke(
        scope: RowScope,
    ) {
        Text(text = if (person.online) "В сети" else "Удалить", color = if (person.online) Color.Gray else Color(0xFFD93025))
    }
}
