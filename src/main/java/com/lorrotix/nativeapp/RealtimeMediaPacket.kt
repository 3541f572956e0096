/*
 * Holds one media packet: its codec, stream position, capture time, frame geometry and payload,
 * with flag bits read through derived properties.
 */
package com.lorrotix.nativeapp

data class RealtimeMediaPacket(
    val codec: RealtimeCodec,
    val streamId: Int,
    val sequence: Int,
    val captureTimeMs: Long,
    val flags: Int,
    val width: Int = 0,
    val height: Int = 0,
    val rotationQuarter: Int = 0,
    val payload: ByteArray,
) {
    /**
     * Each property tests its own bit, so one packet can be a reset, key frame and codec config at
     * once.
     */
    val resetsStream: Boolean
        get() = flags and MediaProtocol.FLAG_RESET != 0

    val isKeyFrame: Boolean
        get() = flags and MediaProtocol.FLAG_KEY_FRAME != 0

    val isCodecConfig: Boolean
        get() = flags and MediaProtocol.FLAG_CODEC_CONFIG != 0
}
