/*
 * Callback that stores its person in shared Compose state as the delete candidate, replacing any
 * earlier one.
 */
package com.lorrotix.nativeapp

import androidx.compose.runtime.MutableState

class SelectDeleteCandidate(
    private val person: Person,
    private val deleteCandidate: MutableState<Person?>,
) : Function0<Unit> {
    override fun invoke() {
        deleteCandidate.value = person
    }
}
