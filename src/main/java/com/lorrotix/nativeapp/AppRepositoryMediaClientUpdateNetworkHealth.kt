/*
 * Wraps an AudioCallEngine as a function that passes each AudioNetworkHealth value on to
 * updateNetworkHealth.
 */
package com.lorrotix.nativeapp

internal class AppRepositoryMediaClientUpdateNetworkHealth(
    private val engine: AudioCallEngine
) : (AudioNetworkHealth) -> Unit {
    override operator fun invoke(health: AudioNetworkHealth) {
        engine.updateNetworkHealth(health)
    }
}
