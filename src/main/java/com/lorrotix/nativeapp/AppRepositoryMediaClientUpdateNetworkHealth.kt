package com.lorrotix.nativeapp

/**
 * Function-typed adapter that forwards each health update to the engine unchanged.
 */
internal class AppRepositoryMediaClientUpdateNetworkHealth(
    private val receiver: AudioCallEngine
) : (AudioNetworkHealth) -> Unit {
    override operator fun invoke(p0: AudioNetworkHealth) {
        receiver.updateNetworkHealth(p0)
    }
}
