package com.lorrotix.nativeapp

internal data class AudioDropBoundary(
    val streamId: Int,
    val sequence: Int,
) {
    /**
     * True once this stream reaches or passes the boundary sequence.
     */
    fun isReachedBy(packet: RealtimeMediaPacket): Boolean =
        packet.streamId == streamId && packet.sequence >= sequence
}
