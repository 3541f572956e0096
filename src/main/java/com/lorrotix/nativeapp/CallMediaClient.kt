package com.lorrotix.nativeapp

import android.os.SystemClock
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

internal fun videoUpgradeProfile(
    preference: VideoQualityPreference,
    peerMaximum: VideoQualityProfile,
): VideoQualityProfile {
    // No preference means MEDIUM; the result never exceeds the peer's maximum.
    val selected = preference.profile ?: VideoQualityProfile.MEDIUM
    return if (selected <= peerMaximum) selected else peerMaximum
}

internal class CallMediaClient(
    private val api: ApiClient,
    private val region: Region,
    private val token: String,
    private val callId: String,
    withVideo: Boolean,
    private val onAudio: (RealtimeMediaPacket) -> Unit,
    private val onVideo: (RealtimeMediaPacket) -> Unit,
    private val onVideoQuality: (VideoQualityProfile) -> Unit,
    private val onVideoReset: () -> Unit,
    private val onAudioHealth: (AudioNetworkHealth) -> Unit,
    private val onReceiveBitrate: (Int) -> Unit,
    private val onConnectionState: (MediaConnectionState) -> Unit
) {
    @Volatile private var audioReceiveBitrate = 0
    @Volatile private var videoReceiveBitrate = 0
    private var lastBitratePublishedAt = 0L

    private val closed = AtomicBoolean(false)
    private val videoRecoveryScheduled = AtomicBoolean(false)
    private val recoveryExecutor = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "lorrotix-video-recovery").apply { isDaemon = true }
    }
    private val qualityController = AdaptiveVideoController(withVideo, onVideoQuality) { onVideoReset() }
    private val audio = MediaChannel(
        kind = "audio",
        codec = RealtimeCodec.OPUS,
        maxQueueBytes = MAX_AUDIO_QUEUE_BYTES,
        softStaleAckMs = AUDIO_SOFT_STALE_ACK_MS,
        hardStaleAckMs = AUDIO_HARD_STALE_ACK_MS,
        feedbackIntervalMs = AUDIO_FEEDBACK_INTERVAL_MS,
        consumer = onAudio,
        health = { value ->
            qualityController.onHealth(value)
            onAudioHealth(value.toAudioNetworkHealth())
        },
        statistics = ::updateReceiveBitrate,
        connection = onConnectionState
    )
    @Volatile private var video: MediaChannel? = if (withVideo) createVideoChannel() else null
    @Volatile private var videoAwaitKeyFrame = false

    init {
        // The initial profile is published once, so the encoder starts in step with the
        // controller.
        onVideoQuality(qualityController.profile)
    }

    private fun createVideoChannel(): MediaChannel =
        MediaChannel(
            kind = "video",
            codec = RealtimeCodec.H264,
            maxQueueBytes = MAX_VIDEO_QUEUE_BYTES,
            softStaleAckMs = VIDEO_SOFT_STALE_ACK_MS,
            hardStaleAckMs = VIDEO_HARD_STALE_ACK_MS,
            feedbackIntervalMs = VIDEO_FEEDBACK_INTERVAL_MS,
            consumer = onVideo,
            health = qualityController::onHealth,
            statistics = ::updateReceiveBitrate,
            reset = {
                videoAwaitKeyFrame = true
                onVideoReset()
            }
        )

    fun sendAudio(payload: ByteArray): Boolean = audio.send(payload)

    fun setVideoQualityPreference(value: VideoQualityPreference) {
        qualityController.setPreference(value)
    }

    fun setPeerVideoLimit(value: VideoQualityProfile) {
        qualityController.setPeerMaximum(value)
    }

    @Synchronized
    fun enableVideo() {
        if (closed.get() || video != null) return
        videoAwaitKeyFrame = true
        // The channel is new, so a bitrate left from an earlier video channel must not be added to
        // the total.
        videoReceiveBitrate = 0
        video = createVideoChannel()
        qualityController.enableVideo()
        DiagnosticLog.info("video.channel.enabled", mapOf("profile" to qualityController.profile.name))
    }

    fun sendVideo(frame: EncodedVideoFrame): Boolean {
        if (qualityController.profile == VideoQualityProfile.OFF) return false
        // While waiting for a key frame, delta frames are dropped, since the peer cannot decode
        // them. Codec config and key frames still go out.
        if (videoAwaitKeyFrame && !frame.codecConfig && !frame.keyFrame) return false
        var flags = 0
        if (frame.codecConfig) flags = flags or MediaProtocol.FLAG_CODEC_CONFIG
        if (frame.keyFrame) flags = flags or MediaProtocol.FLAG_KEY_FRAME
        val channel = video ?: return false
        val sent = channel.send(frame.payload, flags, frame.width, frame.height, frame.rotationQuarter)
        if (!sent) {
            // A failed send may have lost a frame the peer needs, so sending waits for the next
            // key frame again.
            videoAwaitKeyFrame = true
            scheduleVideoRecovery()
        } else if (frame.keyFrame) {
            videoAwaitKeyFrame = false
        }
        return sent
    }

    private fun scheduleVideoRecovery() {
        // At most one recovery is pending, so a burst of failed sends asks for a single key frame
        // 100 ms later.
        if (closed.get() || !videoRecoveryScheduled.compareAndSet(false, true)) return
        recoveryExecutor.schedule({
            // The flag is cleared before the callback, so a failure during recovery can schedule
            // another one.
            videoRecoveryScheduled.set(false)
            if (!closed.get()) onVideoReset()
        }, 100L, TimeUnit.MILLISECONDS)
    }

    fun close() {
        // Closing more than once has no further effect.
        if (!closed.compareAndSet(false, true)) return
        audio.close()
        video?.close()
        video = null
        recoveryExecutor.shutdownNow()
    }

    @Synchronized
    private fun updateReceiveBitrate(kind: String, bitrate: Int) {
        // Any kind other than "audio" is stored as video.
        if (kind == "audio") audioReceiveBitrate = bitrate else videoReceiveBitrate = bitrate
        val now = SystemClock.elapsedRealtime()
        // Zero is published at once, so idle shows immediately. Other updates are throttled to one
        // per 500 ms. The sum is in kbps: for example, 32,000 + 480,000 bps gives 512.
        if (bitrate <= 0 || now - lastBitratePublishedAt >= STATS_INTERVAL_MS) {
            lastBitratePublishedAt = now
            onReceiveBitrate(((audioReceiveBitrate + videoReceiveBitrate) / 1000).coerceAtLeast(0))
        }
    }

    private data class MediaHealth(
        val kind: String,
        val acknowledgementAgeMs: Long,
        val receivedBitrate: Int,
        val missingPackets: Int,
        val jitterMs: Int,
        val queueBytes: Long
    ) {
        fun toAudioNetworkHealth(): AudioNetworkHealth = AudioNetworkHealth(
            acknowledgementAgeMs = acknowledgementAgeMs,
            missingPackets = missingPackets,
            jitterMs = jitterMs
        )
    }

    private inner class MediaChannel(
        private val kind: String,
        private val codec: RealtimeCodec,
        private val maxQueueBytes: Long,
        softStaleAckMs: Long,
        hardStaleAckMs: Long,
        private val feedbackIntervalMs: Long,
        private val consumer: (RealtimeMediaPacket) -> Unit,
        private val health: (MediaHealth) -> Unit,
        private val statistics: (String, Int) -> Unit,
        val reset: () -> Unit = {},
        private val connection: ((MediaConnectionState) -> Unit)? = null
    ) {
        @Volatile private var open = false
        @Volatile private var socket: WebSocket? = null
        private val localSequence = AtomicInteger(0)
        @Volatile private var localStreamId = nextStreamId()
        @Volatile private var resetNextPacket = true
        @Volatile private var lastSentAt = 0L
        @Volatile private var lastReceivedAt = 0L
        @Volatile private var lastAckAt = 0L
        @Volatile private var mediaAlive = false
        private var everConnected = false
        private var reconnecting = false
        private var reportedConnection: MediaConnectionState? = null
        private val ackWatchdog = MediaAckWatchdogPolicy(
            softTimeoutMs = softStaleAckMs,
            hardTimeoutMs = hardStaleAckMs,
            requiredStaleChecks = ACK_STALE_CHECKS
        )
        private val sendTimes = ConcurrentHashMap<Int, Long>()
        private val scheduler = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "lorrotix-$kind-watchdog").apply { isDaemon = true }
        }

        @Volatile private var statisticsIdle = true

        private var remoteStreamId = Int.MIN_VALUE
        private var remoteHighestSequence = -1
        private var feedbackWindowStarted = 0L
        private var feedbackBytes = 0
        private var feedbackMissing = 0
        private var jitterMs = 0.0
        private var previousArrival = 0L
        private var previousCapture = 0L
        private var remoteNewestCapture = 0L

        init {
            reportConnection(MediaConnectionState.CONNECTING)
            openSocket()
            // The watchdog checks the channel every 250 ms.
            scheduler.scheduleWithFixedDelay(::watchdog, 250L, 250L, TimeUnit.MILLISECONDS)
        }

        fun send(
            payload: ByteArray,
            flags: Int = 0,
            width: Int = 0,
            height: Int = 0,
            rotationQuarter: Int = 0
        ): Boolean {
            val current = socket ?: return false
            if (!open || current.queueSize() >= maxQueueBytes) return false
            val sequence = localSequence.getAndIncrement()
            // The reset flag marks the first packet of a new stream.
            val streamFlags = if (resetNextPacket) flags or MediaProtocol.FLAG_RESET else flags
            val capture = SystemClock.elapsedRealtime()
            val bytes = MediaProtocol.encode(
                RealtimeMediaPacket(
                    codec,
                    localStreamId,
                    sequence,
                    capture,
                    streamFlags,
                    width,
                    height,
                    rotationQuarter,
                    payload
                )
            )
            if (current.queueSize() + bytes.size > maxQueueBytes) return false
            if (!current.send(bytes.toByteString())) return false
            // The reset flag stays set until one packet is actually handed to the socket, so the
            // peer always sees FLAG_RESET on the stream's first delivered packet.
            resetNextPacket = false
            lastSentAt = capture
            sendTimes[sequence] = capture
            // The map is capped at 128 entries by evicting the smallest sequence. Sequences
            // restart at 0 on each socket, and the map is cleared there too.
            if (sendTimes.size > 128) sendTimes.keys.minOrNull()?.let { sendTimes.remove(it) }
            return true
        }

        // The socket is created and stored under the channel's lock, and its callbacks take that
        // lock first, so a callback that comes before the assignment still finds it stored.
        @Synchronized
        private fun openSocket() {
            if (closed.get() || scheduler.isShutdown) return
            // Every socket starts a fresh stream id with sequence 0, so the peer resets its loss
            // and jitter state rather than counting a huge gap.
            localStreamId = nextStreamId()
            localSequence.set(0)
            resetNextPacket = true
            sendTimes.clear()
            open = false
            socket = api.mediaSocket(
                region,
                token,
                callId,
                kind,
                object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        synchronized(this@MediaChannel) {
                            // Callbacks from a replaced socket are ignored. Only the current socket
                            // may open the channel or trigger a reconnect.
                            if (closed.get() || socket != webSocket) return
                            DiagnosticLog.info("media.socket.opened", mapOf("kind" to kind))
                            open = true
                            reconnecting = false
                            // The acknowledgement clock restarts on open, so time spent disconnected
                            // is not counted as a stall.
                            lastAckAt = SystemClock.elapsedRealtime()
                            ackWatchdog.reset()
                            // For video, this makes sending wait for a key frame and asks for a new
                            // one, because the peer has lost decoder state.
                            reset()
                        }
                    }

                    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                        when (val envelope = MediaProtocol.decode(bytes.toByteArray())) {
                            is RealtimeEnvelope.Media -> receiveMedia(webSocket, envelope.packet)
                            is RealtimeEnvelope.Feedback -> receiveFeedback(envelope.feedback)
                            null -> Unit
                        }
                    }

                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                        synchronized(this@MediaChannel) {
                            if (socket === webSocket) {
                                DiagnosticLog.error("media.socket.failed", t, mapOf("kind" to kind, "httpStatus" to response?.code))
                                scheduleReconnect("failure=${t.javaClass.simpleName}, http=${response?.code}")
                            }
                        }
                    }

                    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                        synchronized(this@MediaChannel) {
                            if (socket === webSocket && !closed.get()) {
                                DiagnosticLog.warn("media.socket.closed", mapOf("kind" to kind, "code" to code))
                                scheduleReconnect("closed=$code")
                            }
                        }
                    }
                }
            )
        }

        @Synchronized
        private fun receiveMedia(webSocket: WebSocket, packet: RealtimeMediaPacket) {
            if (packet.codec != codec) return
            markMediaAlive()
            val now = SystemClock.elapsedRealtime()
            lastReceivedAt = now
            statisticsIdle = false
            // A new stream id or a reset flag restarts all receive state. Setting the highest
            // sequence to one below this packet keeps the first packet from counting as missing.
            if (packet.streamId != remoteStreamId || packet.resetsStream) {
                remoteStreamId = packet.streamId
                remoteHighestSequence = packet.sequence - 1
                feedbackWindowStarted = now
                feedbackBytes = 0
                feedbackMissing = 0
                jitterMs = 0.0
                previousArrival = 0L
                previousCapture = 0L
            }
            // Duplicates and late packets at or below the highest sequence are dropped and never
            // reach the consumer.
            if (packet.sequence <= remoteHighestSequence) return
            // Gaps count as missing. For example, with the highest sequence at 10, packet 14 adds
            // 3 missing.
            if (packet.sequence > remoteHighestSequence + 1) {
                feedbackMissing += packet.sequence - remoteHighestSequence - 1
            }
            if (previousArrival > 0L) {
                // This is a smoothed interarrival jitter estimate with a gain of 1/16. For
                // example, packets captured 20 ms apart but arriving 40 ms apart give a variation
                // of 20, so a jitter of 0 rises to 1.25.
                val variation = abs((now - previousArrival) - (packet.captureTimeMs - previousCapture)).toDouble()
                jitterMs += (variation - jitterMs) / 16.0
            }
            previousArrival = now
            previousCapture = packet.captureTimeMs
            remoteHighestSequence = packet.sequence
            remoteNewestCapture = packet.captureTimeMs
            feedbackBytes += packet.payload.size
            consumer(packet)
            if (packet.resetsStream || now - feedbackWindowStarted >= feedbackIntervalMs) {
                // Clamping to 1 ms keeps the division below from dividing by zero when a reset
                // packet arrives in the same millisecond.
                val windowMs = (now - feedbackWindowStarted).coerceAtLeast(1L)
                val feedback = RealtimeFeedback(
                    codec,
                    remoteStreamId,
                    remoteHighestSequence,
                    remoteNewestCapture,
                    feedbackBytes,
                    feedbackMissing,
                    jitterMs.toInt()
                )
                webSocket.send(MediaProtocol.encode(feedback).toByteString())
                // Bits per second is bytes * 8000 / ms. For example, 2,500 bytes over 200 ms gives
                // 100,000. Windows shorter than 100 ms are not published, because they would give
                // noisy spikes.
                if (windowMs >= 100L) statistics(kind, (feedbackBytes * 8000L / windowMs).toInt())
                feedbackWindowStarted = now
                feedbackBytes = 0
                feedbackMissing = 0
            }
        }

        private fun receiveFeedback(feedback: RealtimeFeedback) {
            // Feedback for an earlier stream id is ignored, so acknowledgements from before a
            // reconnect cannot reset the watchdog.
            if (feedback.codec != codec || feedback.streamId != localStreamId) return
            markMediaAlive()
            val now = SystemClock.elapsedRealtime()
            // If the acknowledged sequence was already evicted from sendTimes, the last send time
            // stands in. The age then reads lower than the true round trip.
            val sentAt = sendTimes[feedback.acknowledgedSequence] ?: lastSentAt
            // Everything up to the acknowledged sequence is settled. Once the map empties, the
            // watchdog stops judging the channel.
            sendTimes.keys.filter { it <= feedback.acknowledgedSequence }.forEach { sendTimes.remove(it) }
            lastAckAt = now
            ackWatchdog.reset()
            health(
                MediaHealth(
                    kind = kind,
                    acknowledgementAgeMs = (now - sentAt).coerceAtLeast(0L),
                    receivedBitrate = (feedback.receivedBytes * 8000L / feedbackIntervalMs).toInt(),
                    missingPackets = feedback.missingPackets,
                    jitterMs = feedback.jitterMs,
                    queueBytes = socket?.queueSize() ?: 0L
                )
            )
        }

        private fun watchdog() {
            val now = SystemClock.elapsedRealtime()
            // Receive bitrate drops to zero after one second without inbound media.
            if (!statisticsIdle && lastReceivedAt > 0L && now - lastReceivedAt >= STATS_IDLE_MS) {
                statisticsIdle = true
                statistics(kind, 0)
            }
            // With no unacknowledged sends there is nothing to time out, so stale-check counts are
            // cleared.
            if (closed.get() || !open || sendTimes.isEmpty()) {
                ackWatchdog.reset()
                return
            }
            val current = socket ?: return
            val feedbackAge = (now - lastAckAt).coerceAtLeast(0L)
            // This is null until any media has been received on this channel.
            val mediaAge = lastReceivedAt.takeIf { it > 0L }?.let { (now - it).coerceAtLeast(0L) }
            val decision = ackWatchdog.evaluate(feedbackAge, current.queueSize(), maxQueueBytes, mediaAge)
            if (decision == MediaAckWatchdogDecision.RECONNECT) {
                reconnectNow("feedback stalled ${feedbackAge}ms, inbound=${mediaAge?.let { "${it}ms" } ?: "none"}")
            }
        }

        @Synchronized
        private fun scheduleReconnect(reason: String) {
            // The reconnecting flag is cleared only in onOpen. Until a socket opens, further
            // failures and stalls are ignored.
            if (closed.get() || reconnecting) return
            Log.w(TAG, "$kind channel reconnect scheduled: $reason")
            DiagnosticLog.warn("media.reconnect.scheduled", mapOf("kind" to kind, "reason" to reason))
            reconnecting = true
            open = false
            mediaAlive = false
            // CONNECTING is reported until media or feedback has arrived at least once; after
            // that, drops report RECONNECTING.
            reportConnection(if (everConnected) MediaConnectionState.RECONNECTING else MediaConnectionState.CONNECTING)
            scheduler.schedule({ openSocket() }, 250L, TimeUnit.MILLISECONDS)
        }

        @Synchronized
        private fun reconnectNow(reason: String) {
            if (closed.get() || reconnecting) return
            Log.w(TAG, "$kind channel reconnect now: $reason, queue=${socket?.queueSize() ?: 0L}")
            DiagnosticLog.warn("media.reconnect.started", mapOf("kind" to kind, "reason" to reason, "queueBytes" to (socket?.queueSize() ?: 0L)))
            reconnecting = true
            open = false
            mediaAlive = false
            reportConnection(if (everConnected) MediaConnectionState.RECONNECTING else MediaConnectionState.CONNECTING)
            // The socket is cleared right after cancelling. The cancelled socket's onFailure then
            // no longer matches and does not schedule a second reconnect.
            socket?.cancel()
            socket = null
            scheduler.schedule({ openSocket() }, 50L, TimeUnit.MILLISECONDS)
        }

        fun close() {
            // Marking the channel closed and stopping the scheduler first keeps a late callback or
            // watchdog tick from reopening it.
            open = false
            scheduler.shutdownNow()
            socket?.close(1000, "call-ended")
            socket = null
            sendTimes.clear()
        }

        @Synchronized
        private fun markMediaAlive() {
            // CONNECTED is reported on the first inbound media or feedback after a drop, not when
            // the socket opens.
            if (mediaAlive) return
            mediaAlive = true
            everConnected = true
            reportConnection(MediaConnectionState.CONNECTED)
        }

        private fun reportConnection(value: MediaConnectionState) {
            val callback = connection ?: return
            // Repeated states are not reported again.
            if (value != reportedConnection) {
                reportedConnection = value
                callback(value)
            }
        }
    }

    private class AdaptiveVideoController(
        initiallyEnabled: Boolean,
        private val update: (VideoQualityProfile) -> Unit,
        private val requestKeyFrame: () -> Unit
    ) {
        /**
         * Video starts at MEDIUM, or OFF for audio-only calls.
         */
        @Volatile var profile: VideoQualityProfile =
            if (initiallyEnabled) VideoQualityProfile.MEDIUM else VideoQualityProfile.OFF
            private set

        private var lastChange = 0L
        private var stableSince = 0L
        private var audioBadStreak = 0
        private var videoBadStreak = 0
        private var severeAudioStreak = 0
        private var enabled = initiallyEnabled
        private var preference = VideoQualityPreference.AUTO
        private var peerMaximum = VideoQualityProfile.MAXIMUM

        @Synchronized
        fun setPreference(value: VideoQualityPreference) {
            if (preference == value) return
            preference = value
            resetHealthWindow()
            if (!enabled) return
            val now = SystemClock.elapsedRealtime()
            // A preference without a profile means AUTO behaviour, starting from MEDIUM.
            change(bounded(value.profile ?: VideoQualityProfile.MEDIUM), now, "preference=${value.name}")
        }

        @Synchronized
        fun enableVideo() {
            if (enabled) return
            enabled = true
            resetHealthWindow()
            val now = SystemClock.elapsedRealtime()
            change(
                videoUpgradeProfile(preference, peerMaximum),
                now,
                "audio-to-video-upgrade"
            )
        }

        @Synchronized
        fun setPeerMaximum(value: VideoQualityProfile) {
            // A peer limit can only lower the ceiling, and OFF is never a limit. Ordinals are
            // compared as if they rise with quality.
            if (value == VideoQualityProfile.OFF || value.ordinal >= peerMaximum.ordinal) return
            peerMaximum = value
            if (!enabled) return
            val current = bounded(profile)
            DiagnosticLog.warn("video.peer.limit", mapOf("maximum" to value.name))
            change(current, SystemClock.elapsedRealtime(), "peer-decoder-limit=${value.name}")
            resetHealthWindow()
        }

        @Synchronized
        fun onHealth(value: MediaHealth) {
            if (!enabled) return
            val now = SystemClock.elapsedRealtime()
            // Queue bytes above 900 count as both severe and bad audio; the audio queue cap is
            // 1,024 bytes.
            val severeAudio = value.kind == "audio" && (
                value.acknowledgementAgeMs > 1_200L ||
                    value.missingPackets >= 6 ||
                    value.jitterMs > 300 ||
                    value.queueBytes > 900L
                )
            val badAudio = value.kind == "audio" && (
                value.acknowledgementAgeMs > 650L ||
                    value.missingPackets >= 3 ||
                    value.jitterMs > 180 ||
                    value.queueBytes > 900L
                )
            val badVideo = value.kind == "video" && (
                value.acknowledgementAgeMs > 1_500L ||
                    value.missingPackets >= 3 ||
                    value.jitterMs > 300 ||
                    value.queueBytes > 160L * 1024L
                )

            if (value.kind == "audio") {
                severeAudioStreak = if (severeAudio) severeAudioStreak + 1 else 0
                audioBadStreak = if (badAudio) audioBadStreak + 1 else 0
            } else {
                videoBadStreak = if (badVideo) videoBadStreak + 1 else 0
            }

            when {
                // Four consecutive severe audio reports turn video off. From OFF, stable audio
                // later brings video back at ECONOMY in AUTO.
                severeAudioStreak >= BAD_HEALTH_STREAK -> {
                    change(VideoQualityProfile.OFF, now, "protect-audio ${value.describe()}")
                    resetHealthWindow()
                }
                // Bad video reports step quality down only in AUTO. An explicit preference is kept
                // unless audio suffers.
                audioBadStreak >= BAD_HEALTH_STREAK || (preference == VideoQualityPreference.AUTO && videoBadStreak >= BAD_HEALTH_STREAK) -> {
                    val next = when (profile) {
                        VideoQualityProfile.MAXIMUM -> VideoQualityProfile.HIGH
                        VideoQualityProfile.HIGH -> VideoQualityProfile.MEDIUM
                        VideoQualityProfile.MEDIUM -> VideoQualityProfile.LOW
                        VideoQualityProfile.LOW -> VideoQualityProfile.ECONOMY
                        VideoQualityProfile.ECONOMY -> VideoQualityProfile.ECONOMY
                        VideoQualityProfile.OFF -> VideoQualityProfile.OFF
                    }
                    change(bounded(next), now, "degraded ${value.describe()}")
                    resetHealthWindow()
                }
                // Only audio reports drive upgrades and the stability window.
                value.kind != "audio" -> Unit
                value.acknowledgementAgeMs < 600L &&
                    value.missingPackets <= 1 && value.jitterMs < 140 && value.queueBytes < 768L -> {
                    if (stableSince == 0L) stableSince = now
                    // Stable audio must last 3 s, and the last change must be at least 3 s old.
                    // With 100 ms audio feedback that is about 30 good reports.
                    if (now - stableSince >= RECOVERY_STABLE_MS && now - lastChange >= RECOVERY_STABLE_MS) {
                        // An explicit preference jumps straight to its profile; AUTO climbs one
                        // step at a time.
                        val preferred = preference.profile ?: when (profile) {
                            VideoQualityProfile.MAXIMUM -> VideoQualityProfile.MAXIMUM
                            VideoQualityProfile.HIGH -> VideoQualityProfile.MAXIMUM
                            VideoQualityProfile.MEDIUM -> VideoQualityProfile.HIGH
                            VideoQualityProfile.LOW -> VideoQualityProfile.MEDIUM
                            VideoQualityProfile.ECONOMY -> VideoQualityProfile.LOW
                            VideoQualityProfile.OFF -> VideoQualityProfile.ECONOMY
                        }
                        change(bounded(preferred), now, "stable-audio")
                        stableSince = now
                    }
                }
                else -> stableSince = 0L
            }
        }

        private fun resetHealthWindow() {
            stableSince = 0L
            audioBadStreak = 0
            videoBadStreak = 0
            severeAudioStreak = 0
        }

        private fun MediaHealth.describe(): String =
            "kind=$kind ack=${acknowledgementAgeMs}ms missing=$missingPackets jitter=${jitterMs}ms " +
                "queue=$queueBytes bitrate=$receivedBitrate"

        private fun bounded(value: VideoQualityProfile): VideoQualityProfile {
            // OFF always passes through, so audio protection can turn video off whatever the peer
            // limit.
            if (value == VideoQualityProfile.OFF || value.ordinal <= peerMaximum.ordinal) return value
            return peerMaximum
        }

        private fun change(value: VideoQualityProfile, now: Long, reason: String) {
            if (value == profile) return
            Log.i(TAG, "video quality $profile -> $value ($reason)")
            DiagnosticLog.info("video.quality.changed", mapOf("from" to profile.name, "to" to value.name, "reason" to reason))
            profile = value
            lastChange = now
            update(value)
            // Every change except to OFF asks for a key frame, because the encoder settings
            // change.
            if (value != VideoQualityProfile.OFF) requestKeyFrame()
        }
    }

    companion object {
        private const val TAG = "LorroTixMedia"
        private const val BAD_HEALTH_STREAK = 4
        private const val AUDIO_SOFT_STALE_ACK_MS = 1_200L
        private const val VIDEO_SOFT_STALE_ACK_MS = 3_000L
        private const val AUDIO_HARD_STALE_ACK_MS = 4_000L
        private const val VIDEO_HARD_STALE_ACK_MS = 8_000L
        private const val ACK_STALE_CHECKS = 3

        private const val AUDIO_FEEDBACK_INTERVAL_MS = 100L
        private const val VIDEO_FEEDBACK_INTERVAL_MS = 200L
        private const val STATS_INTERVAL_MS = 500L
        private const val STATS_IDLE_MS = 1_000L
        private const val RECOVERY_STABLE_MS = 3_000L
        private const val MAX_AUDIO_QUEUE_BYTES = 1024L
        private const val MAX_VIDEO_QUEUE_BYTES = 256L * 1024L
        /**
         * Ids rise by one per socket, so each stream in this process gets a different id.
         */
        private val streamIds = AtomicInteger((System.nanoTime() xor System.currentTimeMillis()).toInt())
        private fun nextStreamId(): Int = streamIds.incrementAndGet()
    }
}
