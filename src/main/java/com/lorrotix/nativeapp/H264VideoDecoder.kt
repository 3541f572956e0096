/*
 * Decodes a sequenced stream of H.264 packets onto an Android Surface using a platform MediaCodec
 * decoder. Each packet passes through decode(), which resets state when the stream, size or reset
 * flag changes, drops late packets and waits for a key frame after a gap. Codec-config packets are
 * cached and queued ahead of frame data whenever a fresh or flushed codec needs them. Frames are
 * queued without blocking and then drained straight to the surface. A failure releases the codec
 * and blocks that frame size until a reset clears it. All public entry points are synchronized, so
 * they share this state safely across threads.
 */
package com.lorrotix.nativeapp

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.util.Log
import android.view.Surface

/**
 * onFrameRendered fires once per output buffer sent to the surface, using the stored size and the
 * rotation of the last queued frame; onDecodeFailure fires at most once per blocked size.
 */
internal class H264VideoDecoder(
    private val onFrameRendered: (width: Int, height: Int, rotationQuarter: Int) -> Unit,
    private val onDecodeFailure: (width: Int, height: Int) -> Unit = { _, _ -> }
) {
    private var codec: MediaCodec? = null
    private var outputSurface: Surface? = null
    // The latest codec-config payload, queued again whenever needsCodecConfig is set, for example
    // after a flush or a new codec.
    private var cachedConfig: ByteArray? = null
    private var width = 0
    private var height = 0
    // The first valid packet always takes the reset branch anyway, because width starts at 0 and
    // decode rejects non-positive sizes.
    private var streamId = Int.MIN_VALUE
    private var expectedSequence = 0
    private var awaitKeyFrame = true
    private var needsCodecConfig = true
    private var latestRotation = 0
    // The size that last failed; 0x0 means none, since no accepted packet has a zero dimension.
    private var blockedWidth = 0
    private var blockedHeight = 0

    @Synchronized
    fun setOutputSurface(surface: Surface?) {
        // The surface is bound when the codec is configured, so a different surface requires
        // releasing the codec and starting again from a key frame.
        if (outputSurface == surface) return
        releaseCodec()
        outputSurface = surface
        awaitKeyFrame = true
        needsCodecConfig = true
        blockedWidth = 0
        blockedHeight = 0
    }

    @Synchronized
    fun decode(packet: RealtimeMediaPacket) {
        if (packet.codec != RealtimeCodec.H264 || packet.width <= 0 || packet.height <= 0) return
        if (packet.streamId != streamId ||
            packet.resetsStream ||
            packet.width != width ||
            packet.height != height
        ) {
            releaseCodec()
            width = packet.width
            height = packet.height
            streamId = packet.streamId
            expectedSequence = packet.sequence
            awaitKeyFrame = true
            needsCodecConfig = true
            cachedConfig = null
            blockedWidth = 0
            blockedHeight = 0
        }

        // Late or duplicate packets are dropped; with 10 expected, packet 9 is ignored.
        if (packet.sequence < expectedSequence) return
        // A gap in the sequence means frames were lost; wait for the next key frame.
        if (packet.sequence > expectedSequence && !packet.isCodecConfig) {
            awaitKeyFrame = true
            // The flush discards queued input that would reference the lost frames, and any error
            // it throws is ignored. With 10 expected, packet 12 triggers this path and sets the
            // next expected value to 13.
            runCatching { codec?.flush() }
            needsCodecConfig = true
        }
        expectedSequence = packet.sequence + 1

        if (packet.isCodecConfig) {
            // The payload is copied, so later writes to the packet's array cannot change the
            // stored config.
            cachedConfig = packet.payload.copyOf()
            // Without a surface, configure does nothing, but the config stays cached for later.
            if (codec == null) configure(packet.width, packet.height)
            runCatching { queueCodecConfig(packet.captureTimeMs) }
                .onFailure { error -> handleDecoderFailure(error, packet.width, packet.height) }
            return
        }

        if (outputSurface == null) return
        if (awaitKeyFrame && !packet.isKeyFrame) return
        if (codec == null) configure(packet.width, packet.height)
        if (codec == null) return

        runCatching {
            queueCodecConfig(packet.captureTimeMs)
            latestRotation = packet.rotationQuarter
            // If no input slot is free, the frame is dropped and awaitKeyFrame is left unchanged;
            // this return also exits decode.
            if (!queue(packet.payload, if (packet.isKeyFrame) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0, packet.captureTimeMs)) {
                return
            }
            if (packet.isKeyFrame) awaitKeyFrame = false
            drain()
        }.onFailure { error ->
            handleDecoderFailure(error, packet.width, packet.height)
        }
    }

    @Synchronized
    fun close() {
        releaseCodec()
        outputSurface = null
        cachedConfig = null
    }

    private fun configure(frameWidth: Int, frameHeight: Int) {
        val surface = outputSurface ?: return
        // A size that already failed is not retried until setOutputSurface or a stream reset
        // clears the block.
        if (frameWidth == blockedWidth && frameHeight == blockedHeight) return
        width = frameWidth
        height = frameHeight
        val decoderName = selectDecoder(frameWidth, frameHeight)
        if (decoderName == null) {
            handleDecoderFailure(null, frameWidth, frameHeight)
            return
        }
        val decoder = runCatching { MediaCodec.createByCodecName(decoderName) }
            .getOrElse { error ->
                handleDecoderFailure(error, frameWidth, frameHeight)
                return
            }
        codec = runCatching {
            decoder.configure(
                MediaFormat.createVideoFormat(MIME, frameWidth, frameHeight),
                surface,
                null,
                0
            )
            decoder.start()
            Log.i(TAG, "H.264 decoder=${decoder.name}, size=${frameWidth}x$frameHeight")
            decoder
        }.getOrElse { error ->
            runCatching { decoder.release() }
            handleDecoderFailure(error, frameWidth, frameHeight)
            null
        }
    }

    // Returns the first non-encoder, in platform list order, that lists H.264 and accepts this
    // size; a codec whose capabilities throw counts as unsupported.
    private fun selectDecoder(frameWidth: Int, frameHeight: Int): String? {
        val codecList = MediaCodecList(MediaCodecList.REGULAR_CODECS)
        return codecList.codecInfos
            .asSequence()
            .filterNot(MediaCodecInfo::isEncoder)
            .firstNotNullOfOrNull { info ->
                val supportsH264 = info.supportedTypes.any { it.equals(MIME, ignoreCase = true) }
                if (!supportsH264) return@firstNotNullOfOrNull null
                val sizeSupported = runCatching { info.getCapabilitiesForType(MIME) }
                    .getOrNull()
                    ?.videoCapabilities
                    ?.isSizeSupported(frameWidth, frameHeight) == true
                info.name.takeIf { sizeSupported }
            }
    }

    private fun handleDecoderFailure(error: Throwable?, frameWidth: Int, frameHeight: Int) {
        releaseCodec()
        // Only the first failure per size is logged and reported, which avoids repeating reports
        // on every following packet of that size.
        if (blockedWidth == frameWidth && blockedHeight == frameHeight) return
        blockedWidth = frameWidth
        blockedHeight = frameHeight
        Log.e(
            TAG,
            "Could not configure/use H.264 decoder, size=${frameWidth}x$frameHeight",
            error
        )
        // A null error means no matching decoder was found.
        if (error == null) {
            DiagnosticLog.error(
                "video.decoder.unsupported",
                fields = mapOf("width" to frameWidth, "height" to frameHeight)
            )
        } else {
            DiagnosticLog.error(
                "video.decoder.configure.failed",
                error,
                mapOf("width" to frameWidth, "height" to frameHeight)
            )
        }
        onDecodeFailure(frameWidth, frameHeight)
    }

    // The config is queued once per codec or flush. If no slot is free, it stays pending and is
    // retried before the next frame.
    private fun queueCodecConfig(captureTimeMs: Long) {
        if (!needsCodecConfig) return
        val config = cachedConfig ?: return
        if (queue(config, MediaCodec.BUFFER_FLAG_CODEC_CONFIG, captureTimeMs)) {
            needsCodecConfig = false
        }
    }

    private fun queue(payload: ByteArray, flags: Int, captureTimeMs: Long): Boolean {
        val activeCodec = codec ?: return false
        // A zero timeout makes this non-blocking, so a negative index means no slot is free right
        // now.
        val inputIndex = activeCodec.dequeueInputBuffer(0)
        if (inputIndex < 0) return false
        val inputBuffer = activeCodec.getInputBuffer(inputIndex)
        if (inputBuffer == null || inputBuffer.capacity() < payload.size) {
            // Hand the dequeued slot back empty so it is not leaked.
            activeCodec.queueInputBuffer(inputIndex, 0, 0, captureTimeMs * 1_000L, 0)
            return false
        }
        inputBuffer.clear()
        inputBuffer.put(payload)
        activeCodec.queueInputBuffer(
            inputIndex,
            0,
            payload.size,
            captureTimeMs * 1_000L,
            flags
        )
        return true
    }

    private fun drain() {
        val activeCodec = codec ?: return
        val info = MediaCodec.BufferInfo()
        // Draining is capped at 8 buffers per packet so decode never loops indefinitely. Other
        // negative indices still use up one iteration.
        repeat(MAX_DRAIN_BUFFERS_PER_PACKET) {
            val outputIndex = activeCodec.dequeueOutputBuffer(info, 0)
            when {
                outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> return
                outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> Unit
                outputIndex >= 0 -> {
                    // Passing true renders the buffer onto the surface rather than discarding it.
                    activeCodec.releaseOutputBuffer(outputIndex, true)
                    onFrameRendered(width, height, latestRotation)
                }
            }
        }
    }

    private fun releaseCodec() {
        codec?.run {
            // stop can throw in some codec states; that error is ignored so release still runs.
            runCatching { stop() }
            release()
        }
        codec = null
        // Any later codec has not yet seen the config, so it must be queued again.
        needsCodecConfig = true
    }

    private companion object {
        const val TAG = "LorroTixVideo"
        const val MIME = MediaFormat.MIMETYPE_VIDEO_AVC
        const val MAX_DRAIN_BUFFERS_PER_PACKET = 8
    }
}
