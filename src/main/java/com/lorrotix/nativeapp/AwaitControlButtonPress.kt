/*
 * Turns one press into either a click or a hold, and after a hold it consumes the rest of the
 * gesture up to the release.
 */
package com.lorrotix.nativeapp

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.awaitControlButtonPress(
    onClick: () -> Unit,
    onHold: () -> Unit,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    // Released within two seconds counts as a click, otherwise as a hold.
    val up = withTimeoutOrNull(2000L) { waitForUpOrCancellation() }
    if (up != null) {
        onClick()
        return
    }
    // A null result also comes from cancellation, so the hold fires only if the first pointer is
    // still pressed.
    val stillDown = currentEvent.changes.any { it.id == down.id && it.pressed }
    if (stillDown) {
        onHold()
        waitForUpOrCancellation()
    }
}
