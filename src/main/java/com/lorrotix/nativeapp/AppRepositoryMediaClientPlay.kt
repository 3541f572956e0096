/*
 * Wraps an AudioCallEngine as a function that hands each RealtimeMediaPacket to its play method.
 */
package com.lorrotix.nativeapp

internal class AppRepositoryMediaClientPlay(
    private val engine: AudioCallEngine
) : (RealtimeMediaPacket) -> Unit {
    override operator fun invoke(packet: RealtimeMediaPacket) {
        engine.play(packet)
    }
}
