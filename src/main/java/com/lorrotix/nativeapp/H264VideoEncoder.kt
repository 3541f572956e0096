/*
 * Turns NV21 camera frames into H.264 output through a MediaCodec encoder that is polled without
 * waiting, with each encode call feeding one frame in and draining up to eight outputs. encode
 * builds the codec lazily and rebuilds it whenever the frame size changes. It then fills the input
 * either through a flexible Image or through a converted byte array. The presentation timestamp
 * keys a small map to the frame's rotation, so drain can attach that rotation to the matching
 * output. Codec-config output is cached so requestKeyFrame can emit it again before asking for a
 * sync frame. Every public method is synchronized, so codec state, sizes, the map and the cache
 * change only under the instance lock.
 */
package com.lorrotix.nativeapp

import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Bundle
import android.os.SystemClock
import android.util.Log

/**
 * Encodes NV21 camera frames as H.264 and passes each frame's rotation on with its encoded frame.
 */
class H264VideoEncoder(
    private val output: (EncodedVideoFrame) -> Unit,
) {
    private var codec: MediaCodec? = null
    private var width = 0
    private var height = 0
    private var colorFormat = 0
    private var quality = VideoQualityProfile.MEDIUM
    /**
     * Maps presentation time in microseconds to rotation quarter. Insertion order lets encode
     * evict the oldest entry, so entries whose output never arrives cannot grow the map past 16.
     */
    private val rotations = LinkedHashMap<Long, Int>()
    /**
     * Latest config frame, taken from either a CODEC_CONFIG output buffer or the output format's
     * csd buffers. close resets it to null.
     */
    private var cachedConfig: EncodedVideoFrame? = null

    @Synchronized
    fun setQuality(value: VideoQualityProfile) {
        quality = value
        // OFF is stored but leaves the running codec's bitrate alone; encode then ignores frames.
        // Failures to apply a new bitrate are swallowed.
        if (value == VideoQualityProfile.OFF) return
        codec?.let { active ->
            runCatching {
                active.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, value.bitrate) })
            }
        }
    }

    @Synchronized
    fun encode(frame: RawVideoFrame) {
        if (quality == VideoQualityProfile.OFF) return
        // If configuration fails, codec stays null, so every later frame tries configure again.
        if (codec == null || frame.width != width || frame.height != height) {
            configure(frame.width, frame.height)
        }
        val active = codec ?: return
        // A timeout of 0 means the frame is dropped, without blocking, when no input buffer is
        // free.
        val index = active.dequeueInputBuffer(0)
        if (index < 0) return
        // The flexible path writes through the Image's row and pixel strides. Any exception, such
        // as the plane-size check in writePlane, yields false.
        val filled = if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible) {
            runCatching {
                val image = active.getInputImage(index)
                if (image == null) {
                    false
                } else {
                    copyNv21ToImage(frame.nv21, frame.width, frame.height, image)
                    true
                }
            }.getOrDefault(false)
        } else {
            val converted = convertNv21(frame.nv21, frame.width, frame.height, colorFormat)
            val buffer = active.getInputBuffer(index)
            // converted holds width*height*3/2 bytes, for example 460800 bytes for 640x480.
            if (buffer != null && buffer.capacity() >= converted.size) {
                buffer.clear()
                buffer.put(converted)
                true
            } else false
        }
        if (!filled) {
            Log.w(TAG, "Could not fill H.264 input image; dropping frame")
            // An empty buffer is queued so the dequeued index goes back to the codec instead of
            // staying held.
            active.queueInputBuffer(index, 0, 0, 0, 0)
            return
        }
        // Uses a monotonic clock in microseconds, MediaCodec's unit for presentation time. drain
        // looks up the rotation by this same value.
        val pts = SystemClock.elapsedRealtimeNanos() / 1_000L
        rotations[pts] = frame.rotationQuarter
        while (rotations.size > 16) rotations.remove(rotations.keys.first())
        // The reported size is always the NV21 size, for example 1382400 bytes for 1280x720,
        // whichever fill path ran.
        active.queueInputBuffer(index, 0, frame.width * frame.height * 3 / 2, pts, 0)
        drain(active)
    }

    @Synchronized
    fun requestKeyFrame(resendConfig: Boolean = true) {
        // The config is emitted before the sync-frame request, so output receives it ahead of the
        // coming key frame.
        if (resendConfig) cachedConfig?.let(output)
        codec?.let { active ->
            runCatching {
                active.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0) })
            }
        }
    }

    @Synchronized
    fun close() {
        codec?.let { active ->
            runCatching { active.stop() }
            // release runs even if stop throws.
            active.release()
        }
        codec = null
        rotations.clear()
        cachedConfig = null
    }

    private fun configure(frameWidth: Int, frameHeight: Int) {
        // close resets the rotation map and the cached config before a new codec is made. If no
        // encoder fits, codec stays null and width, height and colorFormat keep their old values.
        close()
        val selected = selectEncoder(frameWidth, frameHeight) ?: return
        val format = MediaFormat.createVideoFormat(MIME, frameWidth, frameHeight).apply {
            setInteger(MediaFormat.KEY_COLOR_FORMAT, selected.second)
            setInteger(MediaFormat.KEY_BIT_RATE, quality.bitrate)
            setInteger(MediaFormat.KEY_FRAME_RATE, quality.targetFps)
            // This requests a key frame every second, at a constant bitrate, using the Baseline
            // profile.
            setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline)
            setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)
        }
        codec = runCatching {
            MediaCodec.createByCodecName(selected.first).also {
                // A codec that fails configure or start is released before the error propagates,
                // and runCatching then turns it into null.
                try { it.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE); it.start() } catch (error: Throwable) { it.release(); throw error }
            }
        }.getOrNull()
        if (codec != null) {
            Log.i(TAG, "H.264 encoder=${selected.first}, colorFormat=0x${selected.second.toString(16)}, size=${frameWidth}x$frameHeight")
        } else {
            Log.e(TAG, "Could not configure H.264 encoder=${selected.first}, size=${frameWidth}x$frameHeight")
            DiagnosticLog.error("video.encoder.configure.failed", fields = mapOf("width" to frameWidth, "height" to frameHeight))
        }
        // The size is recorded even when creation failed, so the size check in encode no longer
        // fires and only codec == null triggers the retry.
        width = frameWidth
        height = frameHeight
        colorFormat = selected.second
    }

    private fun drain(active: MediaCodec) {
        val info = MediaCodec.BufferInfo()
        // At most 8 outputs are taken per call; any remaining output waits for the next encode.
        repeat(8) {
            when (val index = active.dequeueOutputBuffer(info, 0)) {
                MediaCodec.INFO_TRY_AGAIN_LATER -> return
                MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> publishCodecConfig(active.outputFormat)
                else -> {
                    if (index >= 0) {
                        active.getOutputBuffer(index)?.let { buffer ->
                            if (info.size > 0) {
                                buffer.position(info.offset)
                                buffer.limit(info.offset + info.size)
                                val payload = ByteArray(info.size)
                                buffer.get(payload)
                                val config = info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
                                // remove drops each entry once it is used. A buffer with no entry,
                                // such as a config buffer or an evicted timestamp, gets rotation
                                // 0.
                                val rotation = rotations.remove(info.presentationTimeUs) ?: 0
                                EncodedVideoFrame(payload, width, height, rotation, config, info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0)
                                    .also {
                                        if (config) cachedConfig = it
                                        output(it)
                                    }
                            }
                        }
                        // The buffer is released even when it was null or empty, so the codec gets
                        // every output slot back.
                        active.releaseOutputBuffer(index, false)
                    }
                }
            }
        }
    }

    private fun publishCodecConfig(format: MediaFormat) {
        // For H.264, csd-0 and csd-1 carry the SPS and PPS. Nothing is published when combining
        // them yields null.
        val csd0 = format.getByteBuffer("csd-0")
        val csd1 = format.getByteBuffer("csd-1")
        val config = concatenateCodecSpecificData(csd0, csd1) ?: return
        // Identical config bytes are not emitted twice.
        if (cachedConfig?.payload?.contentEquals(config) == true) return
        val frame = EncodedVideoFrame(config, width, height, 0, true, false)
        cachedConfig = frame
        output(frame)
    }

    private fun selectEncoder(frameWidth: Int, frameHeight: Int): Pair<String, Int>? {
        val preferred = intArrayOf(
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
        )
        // Encoders are tried in list order, and the first one that supports AVC, the size and any
        // preferred format wins. Preference order applies only within that encoder, so an earlier
        // Planar-only encoder beats a later Flexible one.
        for (info in MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos) {
            if (!info.isEncoder || info.supportedTypes.none { it.equals(MIME, ignoreCase = true) }) continue
            val capabilities = runCatching { info.getCapabilitiesForType(MIME) }.getOrNull() ?: continue
            val videoCapabilities = capabilities.videoCapabilities
            if (videoCapabilities == null || !videoCapabilities.isSizeSupported(frameWidth, frameHeight)) continue
            val format = preferred.firstOrNull { it in capabilities.colorFormats } ?: continue
            return info.name to format
        }
        return null
    }

    /**
     * NV21 stores the Y plane followed by interleaved V,U pairs. With a 4x2 frame, chroma bytes V0
     * U0 V1 U1 become U0 V0 U1 V1 for SemiPlanar. Any other target gets the planar order U0 U1 V0
     * V1.
     */
    private fun convertNv21(source: ByteArray, frameWidth: Int, frameHeight: Int, target: Int): ByteArray {
        val ySize = frameWidth * frameHeight
        val total = ySize * 3 / 2
        val output = ByteArray(total)
        source.copyInto(output, startIndex = 0, endIndex = ySize)

        if (target == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
            var index = ySize
            while (index + 1 < total) {
                output[index] = source[index + 1]
                output[index + 1] = source[index]
                index += 2
            }
            return output
        }

        val chromaSize = ySize / 4
        for (index in 0 until chromaSize) {
            val sourceIndex = ySize + index * 2
            output[ySize + index] = source[sourceIndex + 1]
            output[ySize + chromaSize + index] = source[sourceIndex]
        }
        return output
    }

    private fun copyNv21ToImage(source: ByteArray, frameWidth: Int, frameHeight: Int, image: Image) {
        val uvWidth = frameWidth / 2
        val uvHeight = frameHeight / 2
        // Plane 1 takes U from the odd chroma bytes and plane 2 takes V from the even ones. For a
        // 640x480 frame, U at y=0, x=1 is read from 307200+3.
        writePlane(image.planes[0], frameWidth, frameHeight) { y, x -> source[y * frameWidth + x] }
        writePlane(image.planes[1], uvWidth, uvHeight) { y, x -> source[frameWidth * frameHeight + (y * uvWidth + x) * 2 + 1] }
        writePlane(image.planes[2], uvWidth, uvHeight) { y, x -> source[frameWidth * frameHeight + (y * uvWidth + x) * 2] }
    }

    private inline fun writePlane(
        plane: Image.Plane,
        planeWidth: Int,
        planeHeight: Int,
        value: (y: Int, x: Int) -> Byte,
    ) {
        val buffer = plane.buffer
        val origin = buffer.position()
        // This is the last byte the loops write. For a 2x2 plane with row stride 8 and pixel
        // stride 2, it is origin+10. Checking it first stops any write into a plane that is too
        // small.
        val furthestIndex =
            origin +
                (planeHeight - 1) * plane.rowStride +
                (planeWidth - 1) * plane.pixelStride
        if (furthestIndex >= buffer.limit()) {
            throw IllegalArgumentException("H.264 input plane is smaller than the visible frame")
        }
        for (y in 0 until planeHeight) {
            val row = origin + y * plane.rowStride
            for (x in 0 until planeWidth) {
                // The absolute put leaves the buffer's position unchanged.
                buffer.put(row + x * plane.pixelStride, value(y, x))
            }
        }
    }

    private companion object {
        const val TAG = "LorroTixVideo"
        const val MIME = MediaFormat.MIMETYPE_VIDEO_AVC
    }
}
