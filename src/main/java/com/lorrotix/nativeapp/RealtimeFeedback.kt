/*
 * Receiver report giving the acknowledged sequence, received bytes, missing packets and jitter.
 */
package com.lorrotix.nativeapp

data class RealtimeFeedback(
    val codec: RealtimeCodec,
    val streamId: Int,
    val acknowledgedSequence: Int,
    val newestCaptureTimeMs: Long,
    val receivedBytes: Int,
    val missingPackets: Int,
    val jitterMs: Int
)
