/*
 * Turns media packets and receiver feedback into frames with a fixed 38-byte big-endian header,
 * and reads such frames back. Both encoders write the same field order: magic, version, message
 * type, codec id, flags, stream id, sequence, capture time, width, height, rotation, a pad byte, a
 * size word and a last word. Feedback frames reuse the sequence, time, size and last-word slots
 * for the acknowledged sequence, newest capture time, received bytes and packed quality. decode
 * checks the length, magic, version and codec, then uses the type byte to pick a RealtimeEnvelope
 * and returns null for any frame it rejects.
 */
package com.lorrotix.nativeapp

import java.nio.ByteBuffer
import java.nio.ByteOrder

object MediaProtocol {
    const val VERSION = 2
    const val FLAG_RESET = 1
    const val FLAG_KEY_FRAME = 1 shl 1
    const val FLAG_CODEC_CONFIG = 1 shl 2

    private const val MAGIC = 0x434D5753
    /**
     * The fixed fields add up to this: 4 magic, four single bytes, 4 stream id, 4 sequence, 8
     * time, 2 width, 2 height, rotation and pad bytes, 4 size and 4 last word.
     */
    private const val HEADER_BYTES = 38
    private const val MAX_PAYLOAD_BYTES = 512 * 1024
    private const val TYPE_MEDIA = 1
    private const val TYPE_FEEDBACK = 2

    fun encode(packet: RealtimeMediaPacket): ByteArray {
        // A larger payload throws IllegalArgumentException instead of building a frame that decode
        // would reject.
        require(packet.payload.size <= MAX_PAYLOAD_BYTES)
        val bytes = ByteBuffer.allocate(HEADER_BYTES + packet.payload.size).order(ByteOrder.BIG_ENDIAN)
        bytes.putInt(MAGIC)
        bytes.put(VERSION.toByte())
        bytes.put(TYPE_MEDIA.toByte())
        bytes.put(packet.codec.wireId.toByte())
        bytes.put(packet.flags.toByte())
        bytes.putInt(packet.streamId)
        bytes.putInt(packet.sequence)
        bytes.putLong(packet.captureTimeMs)
        // Out-of-range sizes are clamped, so a width of 70000 is sent as 65535.
        bytes.putShort(packet.width.coerceIn(0, 65535).toShort())
        bytes.putShort(packet.height.coerceIn(0, 65535).toShort())
        bytes.put(packet.rotationQuarter.coerceIn(0, 3).toByte())
        bytes.put(0)
        bytes.putInt(packet.payload.size)
        bytes.putInt(0) // reserved
        bytes.put(packet.payload)
        return bytes.array()
    }

    fun encode(feedback: RealtimeFeedback): ByteArray {
        // The missing count fills the high 16 bits and jitter the low 16, so 3 missing and 20 ms
        // give 0x00030014, while counts of 32768 or more make the int negative.
        val quality = ((feedback.missingPackets.coerceIn(0, 65535) shl 16) or
            feedback.jitterMs.coerceIn(0, 65535))
        val bytes = ByteBuffer.allocate(HEADER_BYTES).order(ByteOrder.BIG_ENDIAN)
        bytes.putInt(MAGIC)
        bytes.put(VERSION.toByte())
        bytes.put(TYPE_FEEDBACK.toByte())
        bytes.put(feedback.codec.wireId.toByte())
        bytes.put(0)
        bytes.putInt(feedback.streamId)
        bytes.putInt(feedback.acknowledgedSequence)
        bytes.putLong(feedback.newestCaptureTimeMs)
        bytes.putShort(0)
        bytes.putShort(0)
        bytes.put(0)
        bytes.put(0)
        // Received bytes go in the payload-size slot, because a feedback frame has no payload.
        bytes.putInt(feedback.receivedBytes.coerceAtLeast(0))
        bytes.putInt(quality)
        return bytes.array()
    }

    fun decode(bytes: ByteArray): RealtimeEnvelope? {
        if (bytes.size < HEADER_BYTES) return null
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN)
        if (buffer.int != MAGIC) return null
        if (buffer.get().toInt() and 0xff != VERSION) return null
        val type = buffer.get().toInt() and 0xff
        val codec = RealtimeCodec.fromWire(buffer.get().toInt() and 0xff) ?: return null
        val flags = buffer.get().toInt() and 0xff
        val streamId = buffer.int
        val sequence = buffer.int
        val captureTimeMs = buffer.long
        val width = buffer.short.toInt() and 0xffff
        val height = buffer.short.toInt() and 0xffff
        val rotation = buffer.get().toInt() and 0xff
        buffer.get()
        val payloadSize = buffer.int
        val qualityOrReserved = buffer.int

        return when (type) {
            TYPE_MEDIA -> {
                // The length must match exactly, so both truncated frames and frames with trailing
                // bytes are rejected.
                if (payloadSize !in 0..MAX_PAYLOAD_BYTES || bytes.size != HEADER_BYTES + payloadSize) {
                    null
                } else {
                    val payload = ByteArray(payloadSize)
                    buffer.get(payload)
                    RealtimeEnvelope.Media(
                        RealtimeMediaPacket(
                            codec = codec,
                            streamId = streamId,
                            sequence = sequence,
                            captureTimeMs = captureTimeMs,
                            flags = flags,
                            width = width,
                            height = height,
                            rotationQuarter = rotation,
                            payload = payload
                        )
                    )
                }
            }

            // Feedback frames skip the length check, so any bytes after the header are ignored.
            TYPE_FEEDBACK -> RealtimeEnvelope.Feedback(
                RealtimeFeedback(
                    codec = codec,
                    streamId = streamId,
                    acknowledgedSequence = sequence,
                    newestCaptureTimeMs = captureTimeMs,
                    receivedBytes = payloadSize.coerceAtLeast(0),
                    missingPackets = (qualityOrReserved ushr 16),
                    jitterMs = (qualityOrReserved and 0xffff)
                )
            )

            else -> null
        }
    }
}
