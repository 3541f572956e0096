/*
 * Holds one immutable snapshot of the app's state: the signed-in person, contacts, per-key chat
 * messages, the current screen, an active call with remote video figures and local media toggles,
 * media caches with in-progress key sets, and update status. Being a data class, a changed state
 * is made with copy.
 */
package com.lorrotix.nativeapp

import android.graphics.Bitmap

/**
 * The default instance is loading, disconnected, userless, on the onboarding screen, with the
 * front camera on and MEDIUM quality under an AUTO preference. The Set fields only flag whether a
 * key is pending, so adding a key twice still leaves one entry.
 */
data class AppState(
    val loading: Boolean = true,
    val connected: Boolean = false,
    val me: Person? = null,
    val people: List<Person> = emptyList(),
    val messages: Map<String, List<ChatMessage>> = emptyMap(),
    val screen: AppScreen = AppScreen.Onboarding,
    val call: CallSession? = null,
    val remoteVideoReady: Boolean = false,
    val remoteVideoWidth: Int = 0,
    val remoteVideoHeight: Int = 0,
    val remoteVideoRotationQuarter: Int = 0,
    val remoteCameraEnabled: Boolean = true,
    val receiveKbps: Int = 0,
    val videoFps: Int = 0,
    val muted: Boolean = false,
    val cameraEnabled: Boolean = true,
    val frontCamera: Boolean = true,
    val videoQuality: VideoQualityProfile = VideoQualityProfile.MEDIUM,
    val videoQualityPreference: VideoQualityPreference = VideoQualityPreference.AUTO,
    val mediaPreviews: Map<String, Bitmap> = emptyMap(),
    val mediaFiles: Map<String, String> = emptyMap(),
    val mediaLoading: Set<String> = emptySet(),
    val mediaPreviewLoading: Set<String> = emptySet(),
    val mediaSaving: Set<String> = emptySet(),
    val sendingMedia: Boolean = false,
    val recordingVoice: Boolean = false,
    val availableUpdate: AppUpdate? = null,
    val updateStatus: UpdateStatus = UpdateStatus.IDLE,
    val updateMessage: String? = null,
    val error: String? = null
)
