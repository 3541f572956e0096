/*
 * Fixed encoder settings for each quality level: bitrate in bits per second, target frame rate and
 * capture size.
 */
package com.lorrotix.nativeapp

enum class VideoQualityProfile(
    val bitrate: Int,
    val targetFps: Int,
    val captureWidth: Int,
    val captureHeight: Int
) {
    /**
     * OFF carries zero bitrate and zero fps; the encoder uses MEDIUM instead when it builds a
     * codec.
     */
    OFF(bitrate = 0, targetFps = 0, captureWidth = 480, captureHeight = 640),
    // Minimal traffic mode.
    ECONOMY(bitrate = 120_000, targetFps = 6, captureWidth = 240, captureHeight = 320),
    LOW(bitrate = 250_000, targetFps = 10, captureWidth = 360, captureHeight = 480),
    MEDIUM(bitrate = 600_000, targetFps = 15, captureWidth = 480, captureHeight = 640),
    HIGH(bitrate = 1_200_000, targetFps = 20, captureWidth = 720, captureHeight = 960),
    MAXIMUM(bitrate = 3_000_000, targetFps = 22, captureWidth = 720, captureHeight = 1280);

    /**
     * Widened to Long before the multiply; MEDIUM gives 480 × 640 = 307200.
     */
    val pixelCount: Long get() = captureWidth.toLong() * captureHeight
}
