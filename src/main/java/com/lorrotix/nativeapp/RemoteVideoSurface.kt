/*
 * Embeds the remote video view in Compose. The view is built once with callbacks that forward to
 * the latest lambdas, and each update passes the current video size and rotation so the texture
 * keeps filling the space.
 */
package com.lorrotix.nativeapp

import android.view.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun RemoteVideoSurface(
    videoWidth: Int,
    videoHeight: Int,
    rotationQuarter: Int,
    modifier: Modifier = Modifier,
    onSurfaceAvailable: (Surface) -> Unit,
    onSurfaceDestroyed: (Surface) -> Unit,
) {
    // The view is created once, so it reads the latest callbacks through state.
    val currentOnSurfaceAvailable by rememberUpdatedState(onSurfaceAvailable)
    val currentOnSurfaceDestroyed by rememberUpdatedState(onSurfaceDestroyed)
    // The factory runs only when the view is first created, while update runs again whenever the
    // size or rotation it reads changes.
    AndroidView(
        modifier = modifier,
        factory = { context ->
            RemoteVideoSurfaceView(
                context,
                { currentOnSurfaceAvailable(it) },
                { currentOnSurfaceDestroyed(it) },
            )
        },
        update = { view ->
            view.updateVideoLayout(videoWidth, videoHeight, rotationQuarter)
        },
    )
}
