package com.lorrotix.nativeapp

internal fun videoUpgradeProfile(
    preference: VideoQualityPreference,
    peerMaximum: VideoQualityProfile,
): VideoQualityProfile {
    // No preference means MEDIUM; the result never exceeds the peer's maximum.
    val selected = preference.profile ?: VideoQualityProfile.MEDIUM
    return if (selected <= peerMaximum) selected else peerMaximum
}
