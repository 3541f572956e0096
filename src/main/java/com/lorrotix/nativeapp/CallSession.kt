/*
 * Immutable snapshot of one call: its id, peer, phase and media options.
 */
package com.lorrotix.nativeapp

data class CallSession(
    val id: String,
    val peer: Person,
    val phase: CallPhase,
    val withVideo: Boolean = true,
    val mediaVersion: Int = 2,
)
