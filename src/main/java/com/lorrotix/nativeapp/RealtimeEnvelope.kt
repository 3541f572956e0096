/*
 * The result of decoding: either a media packet or receiver feedback.
 */
package com.lorrotix.nativeapp

sealed interface RealtimeEnvelope {
    data class Media(val packet: RealtimeMediaPacket) : RealtimeEnvelope
    data class Feedback(val feedback: RealtimeFeedback) : RealtimeEnvelope
}
