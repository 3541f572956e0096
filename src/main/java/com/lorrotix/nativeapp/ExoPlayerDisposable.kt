/*
 * Compose effect cleanup that releases the given ExoPlayer when the effect is disposed.
 */
package com.lorrotix.nativeapp

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class ExoPlayerDisposable(
    private val player: ExoPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        player.release()
    }
}
