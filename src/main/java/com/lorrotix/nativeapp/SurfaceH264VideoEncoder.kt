/*
 * Encodes camera frames to H.264 with a hardware MediaCodec whose input is a Surface handed to
 * CameraX, and passes each encoded buffer to the output callback. Each surface request builds an
 * EncoderSession sized to that request, adds it to the session set and makes it the active one.
 * The release callback from CameraX later removes and releases that session. A single daemon
 * thread drains every registered session on a fixed delay and also receives the CameraX callbacks,
 * while public calls lock the instance to read or swap the active session. Only the active
 * session's output reaches the callback, and close releases all sessions and stops the thread.
 */
package com.lorrotix.nativeapp

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Bundle
import android.util.Log
import android.view.Surface
import androidx.camera.core.SurfaceRequest
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Hardware H.264 encoder fed directly by a CameraX Surface.
 *
 * The encoder uses the negotiated request resolution and its output is drained
 * periodically on a dedicated thread.
 */
class SurfaceH264VideoEncoder(
    private val output: (EncodedVideoFrame) -> Unit
) {
    /**
     * The session whose frames are published and which receives bitrate and key-frame requests; it
     * is written under the instance lock and read without it by the drain thread.
     */
    @Volatile
    private var activeSession: EncoderSession? = null
    /**
     * Set by close; after that, surface requests are refused and drain passes return at once.
     */
    private val closed = AtomicBoolean(false)
    /**
     * A daemon thread, so it does not keep the process alive; it runs the drain loop and the
     * CameraX transformation and release callbacks, so these never run at the same time.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "lorrotix-h264-surface").apply { isDaemon = true }
    }
    /**
     * Holds every session not yet released, including ones replaced as active, so their outputs
     * keep being drained until CameraX gives up the surface; guarded by the instance lock.
     */
    private val sessions = LinkedHashSet<EncoderSession>()

    @Volatile
    private var quality = VideoQualityProfile.MEDIUM

    init {
        // Fixed delay rather than fixed rate: each pass starts DRAIN_INTERVAL_MS after the
        // previous one ends, so slow passes do not pile up.
        executor.scheduleWithFixedDelay(
            ::drainSessions,
            0,
            DRAIN_INTERVAL_MS,
            TimeUnit.MILLISECONDS
        )
    }

    @Synchronized
    fun setQuality(value: VideoQualityProfile) {
        quality = value
        // OFF leaves the running codec at its last bitrate; it only affects sessions created
        // later.
        if (value == VideoQualityProfile.OFF) return
        // Only the bitrate changes on a live codec; frame rate and the other format keys take
        // effect when the next session is created, and a rejected parameter is ignored.
        activeSession?.codec?.let { codec ->
            runCatching {
                val bundle = Bundle().apply {
                    putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, value.bitrate)
                }
                codec.setParameters(bundle)
            }
        }
    }

    fun onSurfaceRequested(request: SurfaceRequest) {
        // Refused requests call willNotProvideSurface so CameraX is not left waiting for a
        // surface.
        if (closed.get()) {
            request.willNotProvideSurface()
            return
        }
        // OFF has zero bitrate and zero fps, so a new codec is built with MEDIUM instead.
        val activeQuality = quality.takeIf { it != VideoQualityProfile.OFF }
            ?: VideoQualityProfile.MEDIUM
        val requestedSize = request.resolution
        val newSession = createSession(
            requestedSize.width,
            requestedSize.height,
            activeQuality
        )
        if (newSession == null) {
            request.willNotProvideSurface()
            return
        }
        // Rotation becomes quarter turns kept in 0..3 even for negative degrees: 270 gives 3, and
        // -90 gives ((-1 % 4) + 4) % 4 = 3.
        request.setTransformationInfoListener(executor) { transformation ->
            newSession.rotationQuarter =
                ((transformation.rotationDegrees / 90) % 4 + 4) % 4
        }
        // The new session becomes active before its surface is handed over; the previous one stays
        // in the set and is still drained, without publishing.
        synchronized(this) {
            sessions.add(newSession)
            activeSession = newSession
        }
        // When CameraX stops using the surface, the session's codec and surface are released on
        // the encoder thread.
        request.provideSurface(newSession.surface, executor) {
            releaseSession(newSession)
        }
    }

    @Synchronized
    fun requestKeyFrame(resendConfig: Boolean = true) {
        val activeSession = activeSession ?: return
        // Replaying the last codec-config frame first lets a receiver that has no config yet
        // decode the key frame that follows.
        if (resendConfig) {
            activeSession.cachedConfig?.let(output)
        }
        runCatching {
            val bundle = Bundle().apply {
                putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0)
            }
            activeSession.codec.setParameters(bundle)
        }
    }

    fun close() {
        // Only the first call goes on; later calls return at once.
        if (!closed.compareAndSet(false, true)) return
        // Sessions are copied out and the set is cleared under the lock, but they are released
        // outside it.
        val toRelease = synchronized(this) {
            activeSession = null
            val list = sessions.toList()
            sessions.clear()
            list
        }
        toRelease.forEach { it.release() }
        executor.shutdownNow()
    }

    /**
     * Returns null when no encoder fits or configuration throws; on failure, any codec or surface
     * already created is released.
     */
    private fun createSession(
        width: Int,
        height: Int,
        profile: VideoQualityProfile
    ): EncoderSession? {
        val encoderName = selectEncoder(width, height) ?: return null
        val format = MediaFormat.createVideoFormat(MIME, width, height).apply {
            setInteger(
                MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
            )
            setInteger(MediaFormat.KEY_BIT_RATE, profile.bitrate)
            setInteger(MediaFormat.KEY_FRAME_RATE, profile.targetFps)
            // Asks for a key frame every second.
            setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            setInteger(
                MediaFormat.KEY_PROFILE,
                MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline
            )
            setInteger(
                MediaFormat.KEY_BITRATE_MODE,
                MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR
            )
        }
        var codec: MediaCodec? = null
        var surface: Surface? = null
        return try {
            codec = MediaCodec.createByCodecName(encoderName)
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            // The input surface must be created after configure and before start.
            surface = codec.createInputSurface()
            codec.start()
            Log.i(
                TAG,
                "Surface H.264 encoder=$encoderName size=${width}x$height " +
                    "fps=${profile.targetFps} bitrate=${profile.bitrate}"
            )
            EncoderSession(codec, surface, width, height)
        } catch (error: Throwable) {
            runCatching { codec?.release() }
            runCatching { surface?.release() }
            Log.e(TAG, "Could not configure Surface H.264 encoder size=${width}x$height", error)
            DiagnosticLog.error(
                "video.encoder.configure.failed",
                error,
                mapOf("width" to width, "height" to height)
            )
            null
        }
    }

    private fun drainSessions() {
        if (closed.get()) return
        // The set is copied under the lock so sessions can be added or released while this pass
        // runs.
        val list = synchronized(this) { sessions.toList() }
        for (session in list) {
            // A throw out of this periodic task would cancel it, and nothing would drain again.
            runCatching { drain(session, session === activeSession) }
        }
    }

    // Only the active session publishes frames; others are drained so their buffers are released.
    private fun drain(session: EncoderSession, publish: Boolean) {
        // Reads at most MAX_DRAIN_BATCH (12) outputs per pass with a zero timeout, stopping early
        // when the codec has nothing ready or dequeue throws.
        val info = MediaCodec.BufferInfo()
        repeat(MAX_DRAIN_BATCH) {
            val outputIndex = runCatching {
                session.codec.dequeueOutputBuffer(info, 0L)
            }.getOrElse { return }
            when {
                outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> return
                // For AVC, the new output format carries SPS and PPS in its csd buffers; they are
                // sent as a config frame.
                outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    if (publish) {
                        publishCodecConfig(session, session.codec.outputFormat)
                    }
                }
                outputIndex >= 0 -> {
                    try {
                        val buffer = session.codec.getOutputBuffer(outputIndex)
                        // Empty buffers and buffers from inactive sessions are not copied, but
                        // they are still released below.
                        if (publish && buffer != null && info.size > 0) {
                            // The bytes are copied out because the buffer goes back to the codec
                            // in the finally block.
                            buffer.position(info.offset)
                            buffer.limit(info.offset + info.size)
                            val data = ByteArray(info.size)
                            buffer.get(data)
                            val frame = EncodedVideoFrame(
                                payload = data,
                                width = session.width,
                                height = session.height,
                                rotationQuarter = session.rotationQuarter,
                                codecConfig =
                                    info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0,
                                keyFrame = info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0
                            )
                            // The cached in-band config lets requestKeyFrame replay it and lets
                            // publishCodecConfig skip an identical payload.
                            if (frame.codecConfig) session.cachedConfig = frame
                            output(frame)
                        }
                    } finally {
                        // The buffer is released even when output throws; otherwise the codec
                        // would run out of output buffers and stall.
                        runCatching { session.codec.releaseOutputBuffer(outputIndex, false) }
                    }
                }
            }
        }
    }

    /**
     * Joins the two codec-specific data buffers into one payload; if that yields null nothing is
     * sent, and a payload equal to the cached config is not sent again.
     */
    private fun publishCodecConfig(session: EncoderSession, format: MediaFormat) {
        val config = concatenateCodecSpecificData(
            format.getByteBuffer("csd-0"),
            format.getByteBuffer("csd-1")
        ) ?: return
        if (session.cachedConfig?.payload?.contentEquals(config) == true) return
        val frame = EncodedVideoFrame(
            payload = config,
            width = session.width,
            height = session.height,
            rotationQuarter = session.rotationQuarter,
            codecConfig = true,
            keyFrame = false
        )
        session.cachedConfig = frame
        output(frame)
    }

    /**
     * Clears the active session only if it is still this one, so a newer active session stays in
     * place.
     */
    @Synchronized
    private fun releaseSession(session: EncoderSession) {
        sessions.remove(session)
        if (activeSession === session) {
            activeSession = null
        }
        session.release()
    }

    /**
     * Picks the first listed encoder that accepts AVC, takes Surface input and supports the size,
     * skipping codecs whose capabilities throw; returns null when none match.
     */
    private fun selectEncoder(width: Int, height: Int): String? {
        val list = MediaCodecList(MediaCodecList.REGULAR_CODECS)
        return list.codecInfos.firstOrNull { codec ->
            codec.isEncoder &&
                codec.supportedTypes.any { it.equals(MIME, ignoreCase = true) } &&
                runCatching { codec.getCapabilitiesForType(MIME) }.getOrNull()?.let { capabilities ->
                    capabilities.colorFormats.contains(
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
                    ) && capabilities.videoCapabilities?.isSizeSupported(width, height) == true
                } == true
        }?.name
    }

    /**
     * One codec with its input surface and the size it was configured for; the mutable fields are
     * volatile because the encoder thread writes them and other threads read them.
     */
    private class EncoderSession(
        val codec: MediaCodec,
        val surface: Surface,
        val width: Int,
        val height: Int
    ) {
        @Volatile var cachedConfig: EncodedVideoFrame? = null
        @Volatile var rotationQuarter: Int = 0

        /**
         * Each step is guarded separately, so a failed stop still releases the codec and the
         * surface.
         */
        fun release() {
            runCatching { codec.stop() }
            runCatching { codec.release() }
            runCatching { surface.release() }
        }
    }

    private companion object {
        const val MIME = MediaFormat.MIMETYPE_VIDEO_AVC
        const val TAG = "LorroTixVideo"
        const val DRAIN_INTERVAL_MS = 4L
        const val MAX_DRAIN_BATCH = 12
    }
}
