package com.lorrotix.nativeapp

/**
 * Function-typed adapter that forwards each packet to the engine's play.
 */
internal class AppRepositoryMediaClientPlay(
    private val receiver: AudioCallEngine
) : (RealtimeMediaPacket) -> Unit {
    override operator fun invoke(p0: RealtimeMediaPacket) {
        receiver.play(p0)
    }
}
