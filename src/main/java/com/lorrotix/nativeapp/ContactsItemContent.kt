/*
 * Renders one contacts list row for an index: the person's row with chat, call and invite actions
 * bound to the repository and that person, then a divider.
 */
package com.lorrotix.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

class ContactsItemContent(
    private val items: List<Person>,
    private val repository: AppRepository,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val person = items[index]
        PersonRow(
            person = person,
            onChat = OpenChatAction(repository, person),
            onCall = InviteAction(repository, person),
            onInvite = { repository.invite(person, true) },
        )
        // Drawn after every row, so the last item also ends with a divider.
        HorizontalDivider(color = Color(0xFFE8EEF5))
    }
}
