/*
 * When its effect is disposed, sets the root view's keep-screen-on flag back to the value given at
 * construction.
 */
package com.lorrotix.nativeapp

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

internal class KeepScreenOnRestore(
    private val rootView: View,
    private val previousKeepScreenOn: Boolean,
) : DisposableEffectResult {
    override fun dispose() {
        rootView.keepScreenOn = previousKeepScreenOn
    }
}
