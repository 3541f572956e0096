package com.lorrotix.nativeapp

/**
 * Link-quality snapshot: acknowledgement age and jitter in milliseconds, plus the missing packet
 * count.
 */
internal data class AudioNetworkHealth(
    val acknowledgementAgeMs: Long,
    val missingPackets: Int,
    val jitterMs: Int,
)
