/*
 * A callable that invites the given person, passing false as the second argument.
 */
package com.lorrotix.nativeapp

internal class InviteAction(
    private val repository: AppRepository,
    private val person: Person,
) : () -> Unit {
    override fun invoke() {
        repository.invite(person, false)
    }
}
