package com.lorrotix.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Color

/**
 * Builds one contacts list row plus divider. The index must be valid for items, so the list must
 * size itself from this same list.
 */
class ContactsItemContent(
    private val items: List<Person>,
    private val repository: AppRepository,
) : Function4<LazyItemScope, Int, Composer?, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer?,
        changed: Int,
    ) {
        val person = items[index]
        PersonRow(
            person = person,
            onChat = contactChatAction(repository, person),
            onCall = contactCallAction(repository, person),
            onInvite = { repository.invite(person, true) },
        )
        HorizontalDivider(color = Color(0xFFE8EEF5))
    }
}
