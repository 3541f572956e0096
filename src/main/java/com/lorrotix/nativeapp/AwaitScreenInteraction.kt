/*
 * On a touch anywhere on the screen, shows the controls and bumps a counter that marks the
 * interaction.
 */
package com.lorrotix.nativeapp

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

internal suspend fun AwaitPointerEventScope.awaitScreenInteraction(
    controlsVisibleState: MutableState<Boolean>,
    lastInteractionState: MutableState<Int>,
) {
    // The Initial pass sees the touch before child elements, even ones that consume it.
    awaitFirstDown(pass = PointerEventPass.Initial)
    controlsVisibleState.value = true
    lastInteractionState.value += 1
}
