/*
 * A callable that opens the chat with the given person when invoked.
 */
package com.lorrotix.nativeapp

internal class OpenChatAction(
    private val repository: AppRepository,
    private val person: Person,
) : () -> Unit {
    override fun invoke() {
        repository.openChat(person)
    }
}
