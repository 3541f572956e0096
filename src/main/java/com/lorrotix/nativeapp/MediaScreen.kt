/*
 * Shows one chat attachment full-screen on a black background. It finds the attachment among the
 * peer's messages and the downloaded file path in state.mediaFiles. The top bar offers back, the
 * file name and a save-to-gallery action, and the body picks one of four views: not found, still
 * loading, image, or player. MediaPlayer builds an ExoPlayer for each path and starts playback at
 * once. A listener mirrors the player's playing flag into Compose state, and the returned
 * ExoPlayerDisposable is the effect's cleanup when the path changes or the screen leaves.
 */
package com.lorrotix.nativeapp

import android.graphics.BitmapFactory
import android.view.SurfaceView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.compose.ui.unit.dp
import java.io.File

@Composable
internal fun MediaScreen(state: AppState, screen: AppScreen.Media, repository: AppRepository) {
    // Messages that yield no attachment through MediaAttachmentSelector are dropped. The first
    // attachment whose id matches is used, and the result is null when the peer has no messages or
    // none match.
    val attachment = state.messages[screen.peerId].orEmpty().mapNotNull(MediaAttachmentSelector).firstOrNull { it.id == screen.attachmentId }
    // A null path means the file is not available locally yet, which the body shows as a spinner.
    val path = state.mediaFiles[screen.attachmentId]
    Column(Modifier.fillMaxSize().background(Color.Black)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = repository::back, content = LorroTixAppComposables.mediaBackIcon)
            Text(attachment?.name.orEmpty(), Modifier.weight(1f), color = Color.White)
            // Saving needs both the attachment metadata and the local file, so the button is
            // hidden until both exist.
            if (attachment != null && path != null) {
                // While the id is in mediaSaving, a spinner replaces the button, so a second save
                // cannot be started for the same attachment.
                if (attachment.id in state.mediaSaving) {
                    CircularProgressIndicator(Modifier.padding(12.dp), color = Color.White)
                } else {
                    IconButton(onClick = { repository.saveToGallery(attachment) }) {
                        Icon(painterResource(R.drawable.ic_download), contentDescription = "Сохранить в галерею", tint = Color.White)
                    }
                }
            }
        }
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Branch order matters: the null checks come first, so the image and player branches
            // can use attachment and path as non-null.
            when {
                attachment == null -> Text("Вложение не найдено", color = Color.White)
                path == null -> CircularProgressIndicator(color = Color.White)
                attachment.isImage -> {
                    // Decoding is cached per path, so recompositions do not decode the file again.
                    // BitmapFactory returns null for a file it cannot decode, which leads to the
                    // error text.
                    val bitmap = remember(path) { BitmapFactory.decodeFile(path) }
                    if (bitmap != null) {
                        Image(bitmap.asImageBitmap(), contentDescription = attachment.name, modifier = Modifier.fillMaxSize())
                    } else {
                        Text("Не удалось открыть изображение", color = Color.White)
                    }
                }
                else -> MediaPlayer(path, attachment.isVideo)
            }
        }
    }
}

@Composable
private fun MediaPlayer(path: String, video: Boolean) {
    val context = LocalContext.current
    // A new player is built only when the path changes; recompositions reuse the same instance.
    val player = remember(path) { ExoPlayer.Builder(context).build() }
    // Local Compose state mirrors the player, so the play/pause icon recomposes when playback
    // starts or stops.
    val playing = remember(path) { mutableStateOf(false) }
    // Keyed on the player, so a new path re-runs the setup on the new player and runs the old
    // effect's cleanup.
    DisposableEffect(player) {
        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                playing.value = isPlaying
            }
        })
        // The local path is turned into a file URI for MediaItem.
        player.setMediaItem(MediaItem.fromUri(File(path).toURI().toString()))
        player.prepare()
        // Playback starts as soon as the player is prepared, with no tap needed.
        player.play()
        ExoPlayerDisposable(player)
    }
    Box(Modifier.fillMaxSize()) {
        // Only video gets a surface; for audio, the play/pause button is the only control.
        if (video) {
            // The factory runs once per view and attaches the new SurfaceView to the player as its
            // video output.
            AndroidView(
                factory = { SurfaceView(it).also(player::setVideoSurfaceView) },
                modifier = Modifier.fillMaxSize(),
            )
        }
        IconButton(
            onClick = { if (player.isPlaying) player.pause() else player.play() },
            modifier = Modifier.align(Alignment.BottomCenter).padding(24.dp),
        ) {
            // The icon follows playing.value, so it shows pause while playing and play otherwise.
            Icon(
                painterResource(if (playing.value) R.drawable.ic_pause else R.drawable.ic_play),
                contentDescription = if (playing.value) "Пауза" else "Воспроизвести",
                tint = Color.White,
            )
        }
    }
}
