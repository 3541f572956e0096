/*
 * Draws the full-screen call view for state.call and routes every button to AppRepository, drawing
 * nothing when there is no call. CallScreen holds three pieces of local state: whether the
 * controls are visible, a last-interaction value fed by the touch loop, and a boosted flag that
 * CallControls sets when a held button makes maximizeVolume return true. Two LaunchedEffect timers
 * turn those flags back off. The call phase decides which video surfaces, status lines and buttons
 * appear, and the view is kept on while the screen is composed.
 */
package com.lorrotix.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
internal fun CallScreen(state: AppState, repository: AppRepository) {
    // Returning here skips everything below, so the keep-screen-on effect and both timers exist
    // only while a call is present and are disposed when it becomes null.
    val call = state.call ?: return
    val controlsVisible = remember { mutableStateOf(true) }
    // Read here only as a key of the hide timer below, so each new value restarts the five-second
    // countdown.
    val lastInteraction = remember { mutableStateOf(0) }
    val boosted = remember { mutableStateOf(false) }
    val view = LocalView.current
    // Keyed on the view: the old keepScreenOn value is read before it is forced on, then handed to
    // KeepScreenOnRestore, which the effect returns as its disposal result.
    DisposableEffect(view) {
        val previous = view.keepScreenOn
        view.keepScreenOn = true
        KeepScreenOnRestore(view, previous)
    }
    // Controls hide a while after the last touch, during a running call only.
    LaunchedEffect(lastInteraction.value, call.phase) {
        // Outside ACTIVE the effect ends without waiting, and the controls still show because of
        // the phase check further down.
        if (call.phase == CallPhase.ACTIVE) {
            delay(CONTROLS_HIDE_MS)
            controlsVisible.value = false
        }
    }
    // Keyed on the flag's value, so only a false-to-true change starts the three-second notice;
    // setting true again while it is already true does not restart it.
    LaunchedEffect(boosted.value) {
        if (boosted.value) {
            delay(3_000L)
            boosted.value = false
        }
    }
    Box(
        Modifier.fillMaxSize().background(Color(0xFF101418)).pointerInput(Unit) {
            awaitPointerEventScope { while (true) awaitScreenInteraction(controlsVisible, lastInteraction) }
        },
    ) {
        // Remote video needs a video call, the peer's camera on and any phase but ENDED, so it can
        // also show while INCOMING or RINGING; a destroyed surface is reported to the repository
        // as null.
        if (call.withVideo && state.remoteCameraEnabled && call.phase != CallPhase.ENDED) {
            RemoteVideoSurface(
                videoWidth = state.remoteVideoWidth,
                videoHeight = state.remoteVideoHeight,
                rotationQuarter = state.remoteVideoRotationQuarter,
                modifier = Modifier.fillMaxSize(),
                onSurfaceAvailable = repository::setRemoteSurface,
                onSurfaceDestroyed = { repository.setRemoteSurface(null) },
            )
        }
        // The local preview is narrower: only in MEDIA_PHASES, so never while incoming, ringing or
        // ended, drawn as a 110 by 160 dp inset in the top-right corner.
        if (call.withVideo && state.cameraEnabled && call.phase in MEDIA_PHASES) {
            CameraPreview(
                enabled = true,
                frontCamera = state.frontCamera,
                quality = state.videoQuality,
                modifier = Modifier.align(Alignment.TopEnd).padding(16.dp).size(110.dp, 160.dp),
                onSurfaceRequested = repository::onCameraSurfaceRequested,
            )
        }
        Column(Modifier.align(Alignment.TopStart).padding(24.dp)) {
            Text(call.peer.name, style = MaterialTheme.typography.headlineMedium, color = Color.White)
            Text(phaseTitle(call), color = Color.White)
            if (call.phase == CallPhase.ACTIVE) {
                // For example, 320 kbps at 24 fps reads "320 кбит/с · 24 к/с"; audio calls show
                // the bitrate alone.
                Text("${state.receiveKbps} кбит/с" + if (call.withVideo) " · ${state.videoFps} к/с" else "", color = Color.LightGray)
            }
        }
        if (boosted.value) {
            Box(Modifier.align(Alignment.Center).background(Color(0xCC000000), RoundedCornerShape(12.dp))) {
                LorroTixAppComposables.audioBoostedNotice()
            }
        }
        // Controls hide only when the call is ACTIVE and the timer has cleared controlsVisible;
        // every other phase keeps them on screen.
        if (controlsVisible.value || call.phase != CallPhase.ACTIVE) {
            CallControls(state, call, repository, boosted, Modifier.align(Alignment.BottomCenter))
        }
    }
}

@Composable
private fun CallControls(
    state: AppState,
    call: CallSession,
    repository: AppRepository,
    boosted: androidx.compose.runtime.MutableState<Boolean>,
    modifier: Modifier,
) {
    // Every button gets this as its hold action; the notice appears only when maximizeVolume
    // reports true.
    val onHold = { if (repository.maximizeVolume()) boosted.value = true }
    val qualityMenu = remember { mutableStateOf(false) }
    Row(modifier.fillMaxWidth().padding(24.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
        // An incoming call shows only decline and accept, and return@Row skips the in-call buttons
        // after them.
        if (call.phase == CallPhase.INCOMING) {
            ControlButton(R.drawable.ic_call_end, "Отклонить", Color(0xFFD93025), repository::declineCall, onHold)
            ControlButton(R.drawable.ic_phone, "Принять", Color(0xFF2E9E44), repository::acceptCall, onHold)
            return@Row
        }
        // Red marks the muted state, and the label names what the next tap will do.
        ControlButton(
            if (state.muted) R.drawable.ic_mic_off else R.drawable.ic_mic,
            if (state.muted) "Включить микрофон" else "Выключить микрофон",
            if (state.muted) Color(0xFFD93025) else Color(0xFF3A4450),
            repository::toggleMute,
            onHold,
        )
        // Video calls get camera toggle, switch and a quality menu; an audio call gets an
        // enable-video button only in MEDIA_PHASES, so a ringing audio call shows just mute and
        // hang up.
        if (call.withVideo) {
            ControlButton(
                if (state.cameraEnabled) R.drawable.ic_videocam else R.drawable.ic_videocam_off,
                if (state.cameraEnabled) "Выключить камеру" else "Включить камеру",
                if (state.cameraEnabled) Color(0xFF3A4450) else Color(0xFFD93025),
                repository::toggleCamera,
                onHold,
            )
            ControlButton(R.drawable.ic_camera_switch, "Сменить камеру", Color(0xFF3A4450), repository::switchCamera, onHold)
            Box {
                ControlButton(R.drawable.ic_more_vert, "Качество видео", Color(0xFF3A4450), { qualityMenu.value = true }, onHold)
                DropdownMenu(expanded = qualityMenu.value, onDismissRequest = { qualityMenu.value = false }) {
                    // Lists every VideoQualityPreference entry with a check mark on the current
                    // one; a choice closes the menu before it is passed to the repository.
                    VideoQualityPreference.entries.forEach { entry ->
                        DropdownMenuItem(
                            text = { Text(if (entry == state.videoQualityPreference) "✓ ${entry.title}" else entry.title) },
                            onClick = {
                                qualityMenu.value = false
                                repository.setVideoQualityPreference(entry)
                            },
                        )
                    }
                }
            }
        } else if (call.phase in MEDIA_PHASES) {
            ControlButton(R.drawable.ic_videocam, "Включить видео", Color(0xFF3A4450), repository::enableVideo, onHold)
        }
        ControlButton(R.drawable.ic_call_end, "Завершить", Color(0xFFD93025), repository::hangUp, onHold)
    }
}

@Composable
private fun ControlButton(icon: Int, description: String, color: Color, onClick: () -> Unit, onHold: () -> Unit) {
    Box(
        Modifier.size(56.dp).background(color, CircleShape).pointerInput(onClick) {
            awaitPointerEventScope { while (true) awaitControlButtonPress(onClick, onHold) }
        },
        contentAlignment = Alignment.Center,
    ) {
        Icon(painterResource(icon), contentDescription = description, tint = Color.White)
    }
}

/**
 * As an expression the when must cover every CallPhase, so a new phase fails to compile until it
 * has a title here.
 */
private fun phaseTitle(call: CallSession): String = when (call.phase) {
    CallPhase.INCOMING -> if (call.withVideo) "Входящий видеозвонок" else "Входящий аудиозвонок"
    CallPhase.RINGING -> "Вызов…"
    CallPhase.CONNECTING -> "Соединение…"
    CallPhase.ACTIVE -> if (call.withVideo) "Видеозвонок" else "Аудиозвонок"
    CallPhase.RECONNECTING -> "Восстановление связи…"
    CallPhase.ENDED -> "Звонок завершён"
}

/**
 * Phases in which the local preview may show and an audio call offers the video button.
 */
private val MEDIA_PHASES = setOf(CallPhase.CONNECTING, CallPhase.ACTIVE, CallPhase.RECONNECTING)
/**
 * Milliseconds without a new interaction before an ACTIVE call hides its controls.
 */
private const val CONTROLS_HIDE_MS = 5_000L
