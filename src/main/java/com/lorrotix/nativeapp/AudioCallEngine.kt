/*
 * Captures microphone audio in 20 ms mono 48 kHz frames, encodes each frame with Opus and passes
 * the packet to the send callback given to start. A second thread takes received Opus packets from
 * a bounded queue, decodes them and writes them to an AudioTrack. start must run before play
 * accepts packets, and stop shuts down both threads and devices and restores normal audio mode.
 * updateNetworkHealth sets a shared loss percentage that the capture thread reads before each
 * frame to tune in-band FEC. play and the playback thread share the queue and a drop boundary that
 * marks where an overflow flushed the queue.
 */
package com.lorrotix.nativeapp

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import android.os.SystemClock
import androidx.core.content.ContextCompat
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import kotlin.math.max
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusDecoder
import io.github.jaredmdobson.concentus.OpusEncoder
import io.github.jaredmdobson.concentus.OpusSignal

internal class AudioCallEngine(private val context: Context) {
  private val running = AtomicBoolean(false)
  /**
   * Holds at most MAX_JITTER_PACKETS (8), so about 160 ms of audio waits for playback; play
   * handles a full queue by flushing it.
   */
  private val incoming = LinkedBlockingDeque<RealtimeMediaPacket>(MAX_JITTER_PACKETS)
  /**
   * Expected loss percentage given to the encoder: starts at 5, and updateNetworkHealth raises it
   * to 8 or 15.
   */
  private val networkLossPercent = AtomicInteger(DEFAULT_PACKET_LOSS_PERCENT)
  /**
   * Counts packets that play flushed on overflow; each playback stats report reads it and resets
   * it to zero.
   */
  private val droppedIncomingPackets = AtomicInteger(0)
  /**
   * Set by play on overflow; the playback thread resets its decoder on reaching it, then clears it
   * with compareAndSet so a newer boundary set in the meantime is kept.
   */
  private val localDropBoundary = AtomicReference<AudioDropBoundary?>(null)

  private var recorder: AudioRecord? = null
  private var player: AudioTrack? = null
  private var captureThread: Thread? = null
  private var playbackThread: Thread? = null
  private var echoCanceler: AcousticEchoCanceler? = null
  private var noiseSuppressor: NoiseSuppressor? = null
  private var automaticGainControl: AutomaticGainControl? = null
  /**
   * Consecutive reports asking for a lower loss percent; changed only inside the synchronized
   * updateNetworkHealth and reset by stop.
   */
  private var healthyFeedbackStreak = 0

  @SuppressLint("MissingPermission")
  fun start(send: (ByteArray) -> Unit) {
    // A second start while running does nothing; on missing permission running goes back to false
    // so start can be tried again.
    if (!running.compareAndSet(false, true)) return
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      DiagnosticLog.warn("audio.permission.missing")
      running.set(false)
      return
    }

    // Drops packets and any boundary left from before so the new call fills its jitter buffer from
    // empty.
    incoming.clear()
    localDropBoundary.set(null)

    val inputFormat = AudioFormat.Builder()
      .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
      .setSampleRate(SAMPLE_RATE)
      .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
      .build()
    val recordBufferSize = AudioRecord.getMinBufferSize(
      SAMPLE_RATE,
      AudioFormat.CHANNEL_IN_MONO,
      AudioFormat.ENCODING_PCM_16BIT
    )
    // getMinBufferSize returns a negative code on error, and max then falls back to six frames:
    // 1920 × 6 = 11520 bytes, which is 120 ms.
    recorder = AudioRecord.Builder()
      .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
      .setAudioFormat(inputFormat)
      .setBufferSizeInBytes(max(recordBufferSize * 2, PCM_BYTES_PER_FRAME * 6))
      .build()
    // A null recorder gives session 0, which configureVoiceEffects skips.
    configureVoiceEffects(recorder?.audioSessionId ?: 0)

    val outputFormat = AudioFormat.Builder()
      .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
      .setSampleRate(SAMPLE_RATE)
      .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
      .build()
    val playbackBufferSize = AudioTrack.getMinBufferSize(
      SAMPLE_RATE,
      AudioFormat.CHANNEL_OUT_MONO,
      AudioFormat.ENCODING_PCM_16BIT
    )
    // Playback buffer is at least four frames, 7680 bytes or 80 ms.
    val playbackBuilder = AudioTrack.Builder()
      .setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
          .build()
      )
      .setAudioFormat(outputFormat)
      .setTransferMode(AudioTrack.MODE_STREAM)
      .setBufferSizeInBytes(max(playbackBufferSize, PCM_BYTES_PER_FRAME * 4))
    // Low-latency performance mode exists only from API 26.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      playbackBuilder.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
    }
    player = playbackBuilder.build()

    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // stop later sets the mode back to MODE_NORMAL.
    audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
    audioManager.isSpeakerphoneOn = true
    // Both devices start before the threads, so the first blocking read and write find them
    // running.
    player?.play()
    recorder?.startRecording()
    DiagnosticLog.info("audio.engine.started")

    captureThread = thread(name = "lorrotix-opus-capture", isDaemon = true) {
      captureLoop(send)
    }
    playbackThread = thread(name = "lorrotix-opus-playback", isDaemon = true) {
      playbackLoop()
    }
  }

  /**
   * Sets the voice-call stream to its maximum with no UI flags; returns false instead of throwing
   * if the call fails.
   */
  fun maximizeOutputVolume(): Boolean {
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    return runCatching {
      audioManager.setStreamVolume(
        AudioManager.STREAM_VOICE_CALL,
        audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
        0
      )
      true
    }.getOrDefault(false)
  }

  /**
   * Runs on the caller's thread; non-Opus packets and packets that arrive while stopped are
   * ignored.
   */
  fun play(packet: RealtimeMediaPacket) {
    if (!running.get() || packet.codec != RealtimeCodec.OPUS) return
    // With 8 packets queued the offer fails: all 8 are discarded, the new packet becomes the only
    // entry and is marked as the drop boundary, and the counter grows by 8.
    if (!incoming.offerLast(packet)) {
      val discarded = incoming.size
      incoming.clear()
      localDropBoundary.set(AudioDropBoundary(packet.streamId, packet.sequence))
      incoming.offerLast(packet)
      droppedIncomingPackets.addAndGet(discarded)
    }
  }

  @Synchronized
  fun updateNetworkHealth(value: AudioNetworkHealth) {
    // Example: 1 missing packet, 50 ms jitter and 400 ms acknowledgement age match the second
    // branch and give 8; 2 missing packets give 15; otherwise the target is 5.
    val target = when {
      value.missingPackets >= 2 || value.jitterMs > 180 || value.acknowledgementAgeMs > 650L ->
        15
      value.missingPackets > 0 || value.jitterMs > 100 || value.acknowledgementAgeMs > 350L ->
        8
      else -> DEFAULT_PACKET_LOSS_PERCENT
    }
    val current = networkLossPercent.get()
    // Increases apply at once; decreases apply only on the 30th consecutive lower report, using
    // that report's target, and a report equal to the current value resets the streak.
    if (target > current) {
      healthyFeedbackStreak = 0
      updatePacketLossPercent(target)
    } else if (target < current) {
      healthyFeedbackStreak += 1
      if (healthyFeedbackStreak >= HEALTHY_FEEDBACKS_TO_RECOVER) {
        healthyFeedbackStreak = 0
        updatePacketLossPercent(target)
      }
    } else healthyFeedbackStreak = 0
  }

  /**
   * getAndSet returns the old value, so a log entry is written only when the value changes.
   */
  private fun updatePacketLossPercent(target: Int) {
    val previous = networkLossPercent.getAndSet(target)
    if (previous != target) {
      DiagnosticLog.info("audio.fec.changed", mapOf("fromPercent" to previous, "toPercent" to target))
    }
  }

  private fun captureLoop(send: (ByteArray) -> Unit) {
    // If the encoder cannot be built, the capture thread logs the error and ends while playback
    // keeps running.
    val encoder = runCatching {
      OpusEncoder(SAMPLE_RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP).apply {
        setBitrate(OPUS_BITRATE)
        setUseVBR(true)
        setUseConstrainedVBR(true)
        setUseInbandFEC(true)
        setPacketLossPercent(networkLossPercent.get())
        setComplexity(8)
        setSignalType(OpusSignal.OPUS_SIGNAL_VOICE)
        setUseDTX(false)
      }
    }.getOrElse { error ->
      DiagnosticLog.error("audio.encoder.init.failed", error)
      null
    } ?: return

    // Buffers are reused for every frame: 1920 PCM bytes, 960 samples and up to 800 encoded bytes.
    val pcmBuffer = ByteArray(PCM_BYTES_PER_FRAME)
    val samples = ShortArray(SAMPLES_PER_FRAME)
    val encoded = ByteArray(MAX_OPUS_PACKET_BYTES)
    var statsStartedAt = SystemClock.elapsedRealtime()
    var encodedFrames = 0
    var encodedBytes = 0L
    var currentPacketLoss = networkLossPercent.get()
    // Ends when stopped or when a frame cannot be read in full.
    while (running.get() && readPcmFrame(pcmBuffer)) {
      val latestPacketLoss = networkLossPercent.get()
      // Updates the encoder only when the loss estimate changed since the previous frame.
      if (latestPacketLoss != currentPacketLoss) encoder.setPacketLossPercent(latestPacketLoss)
      currentPacketLoss = latestPacketLoss
      // Joins little-endian byte pairs: the low byte is masked with 0xff to stop sign extension,
      // and the high byte keeps its sign, so 0x34,0x12 gives 0x1234 and 0x00,0xFF gives -256.
      for (index in samples.indices) {
        val sourceIndex = index * 2
        samples[index] =
          ((pcmBuffer[sourceIndex].toInt() and 0xff) or (pcmBuffer[sourceIndex + 1].toInt() shl 8)).toShort()
      }
      // An encode exception counts as size 0, so that frame is skipped and the loop goes on.
      val encodedSize = runCatching {
        encoder.encode(samples, 0, SAMPLES_PER_FRAME, encoded, 0, encoded.size)
      }.getOrDefault(0)
      if (encodedSize > 0) {
        // The packet is a copy because encoded is overwritten by the next frame.
        send(encoded.copyOf(encodedSize))
        encodedFrames += 1
        encodedBytes += encodedSize
      }
      val now = SystemClock.elapsedRealtime()
      val elapsed = now - statsStartedAt
      if (elapsed >= AUDIO_STATS_INTERVAL_MS) {
        // Bits per millisecond equal kbit/s: 75,000 bytes over 10,000 ms is 600,000 / 10,000 = 60
        // kbps.
        val kbps = ((encodedBytes * 8) / elapsed.coerceAtLeast(1)).toInt()
        DiagnosticLog.info(
          "audio.capture.stats",
          mapOf("payloadKbps" to kbps, "frames" to encodedFrames, "fecLossPercent" to currentPacketLoss)
        )
        statsStartedAt = now
        encodedFrames = 0
        encodedBytes = 0
      }
    }
  }

  /**
   * Repeats blocking reads because one read can return fewer bytes than asked; a result of zero or
   * below is an error that ends capture, and stopping mid-frame returns false so a partial frame
   * is never encoded.
   */
  private fun readPcmFrame(target: ByteArray): Boolean {
    val audioRecord = recorder ?: return false
    var offset = 0
    while (running.get() && offset < target.size) {
      val read = audioRecord.read(target, offset, target.size - offset, AudioRecord.READ_BLOCKING)
      if (read <= 0) {
        DiagnosticLog.warn("audio.capture.read.failed", mapOf("result" to read))
        return false
      }
      offset += read
    }
    return offset == target.size
  }

  private fun playbackLoop() {
    val decoder = runCatching { OpusDecoder(SAMPLE_RATE, 1) }
      .getOrElse { error ->
        DiagnosticLog.error("audio.decoder.init.failed", error)
        null
      } ?: return
    // lastPlayedSequence holds the next expected sequence; Int.MIN_VALUE in activeStream means no
    // stream has started.
    var lastPlayedSequence = 0
    var activeStream = Int.MIN_VALUE
    var statsStartedAt = SystemClock.elapsedRealtime()
    var played = 0
    var concealedFrames = 0
    var catchUpResets = 0
    // underrunCount is cumulative, so each report logs the difference from this baseline.
    var previousUnderruns = player?.underrunCount ?: 0

    while (running.get()) {
      // Wait for a small jitter buffer before the first stream starts.
      if (activeStream == Int.MIN_VALUE && incoming.size < START_JITTER_PACKETS) {
        // stop interrupts the sleep too; the loop then sees running is false.
        runCatching { Thread.sleep(5) }
        continue
      }
      // takeFirst blocks until a packet arrives; an interrupt from stop becomes null here and the
      // loop checks running again.
      val packet = runCatching { incoming.takeFirst() }.getOrNull() ?: continue
      val dropBoundary = localDropBoundary.get()
      val crossedDropBoundary = dropBoundary?.isReachedBy(packet) == true &&
        localDropBoundary.compareAndSet(dropBoundary, null)
      // A new stream, a reset flag or a crossed drop boundary resets the decoder and takes this
      // packet as the baseline, so no concealment runs for the gap.
      if (
        crossedDropBoundary ||
        packet.streamId != activeStream ||
        packet.resetsStream
      ) {
        decoder.resetState()
        activeStream = packet.streamId
        lastPlayedSequence = packet.sequence
        if (crossedDropBoundary) catchUpResets += 1
      }
      // Late or duplicate packets older than the next expected one are skipped.
      if (packet.sequence < lastPlayedSequence) continue
      // Example: expected 10 and packet 13 arrives, giving 3 missing frames; two are concealed
      // with a null payload, the third is rebuilt from this packet's FEC data, then the packet
      // plays. A gap of 10 still conceals only 3.
      val missingFrames = (packet.sequence - lastPlayedSequence).coerceIn(0, MAX_PLC_FRAMES)
      repeat(missingFrames) { offset ->
        val fec = offset == missingFrames - 1
        decodeAndPlay(decoder, if (fec) packet.payload else null, fec)
        concealedFrames += 1
      }
      decodeAndPlay(decoder, packet.payload, false)
      played += 1
      lastPlayedSequence = packet.sequence + 1

      val now = SystemClock.elapsedRealtime()
      val elapsed = now - statsStartedAt
      if (elapsed >= AUDIO_STATS_INTERVAL_MS) {
        val underruns = player?.underrunCount ?: previousUnderruns
        DiagnosticLog.info(
          "audio.playback.stats",
          mapOf(
            "frames" to played,
            "concealedFrames" to concealedFrames,
            "droppedPackets" to droppedIncomingPackets.getAndSet(0),
            "catchUpResets" to catchUpResets,
            "queuePackets" to incoming.size,
            "underruns" to (underruns - previousUnderruns).coerceAtLeast(0)
          )
        )
        previousUnderruns = underruns
        statsStartedAt = now
        played = 0
        concealedFrames = 0
        catchUpResets = 0
      }
    }
  }

  private fun decodeAndPlay(
    decoder: OpusDecoder,
    payload: ByteArray?,
    decodeForwardErrorCorrection: Boolean,
  ) {
    // A new 960-sample array on each call; decode errors count as 0 samples and nothing is
    // written.
    val decoded = ShortArray(SAMPLES_PER_FRAME)
    val samplesPerChannel = runCatching {
      decoder.decode(
        payload,
        0,
        payload?.size ?: 0,
        decoded,
        0,
        decoded.size,
        decodeForwardErrorCorrection
      )
    }.getOrDefault(0)
    if (samplesPerChannel <= 0 || !running.get()) return
    val audioTrack = player ?: return
    var written = 0
    // Loops because a write can accept fewer samples than asked; a result of zero or below drops
    // the rest of the frame.
    while (running.get() && written < samplesPerChannel) {
      val result = audioTrack.write(decoded, written, samplesPerChannel - written, AudioTrack.WRITE_BLOCKING)
      if (result <= 0) {
        DiagnosticLog.warn("audio.playback.write.failed", mapOf("result" to result))
        return
      }
      written += result
    }
  }

  /**
   * Each effect is created only if the device reports it available, and a failed create leaves it
   * null; the log shows each effect's actual enabled state.
   */
  private fun configureVoiceEffects(audioSessionId: Int) {
    if (audioSessionId <= 0) return
    echoCanceler = if (AcousticEchoCanceler.isAvailable()) {
      runCatching {
        AcousticEchoCanceler.create(audioSessionId)?.apply { enabled = true }
      }.getOrNull()
    } else {
      null
    }
    // Only echo cancellation is enabled; noise suppression and gain control are created switched off.
    noiseSuppressor = if (NoiseSuppressor.isAvailable()) {
      runCatching {
        NoiseSuppressor.create(audioSessionId)?.apply { enabled = false }
      }.getOrNull()
    } else {
      null
    }
    automaticGainControl = if (AutomaticGainControl.isAvailable()) {
      runCatching {
        AutomaticGainControl.create(audioSessionId)?.apply { enabled = false }
      }.getOrNull()
    } else {
      null
    }
    DiagnosticLog.info(
      "audio.effects.configured",
      mapOf(
        "echoCancellation" to (echoCanceler?.enabled == true),
        "noiseSuppression" to (noiseSuppressor?.enabled == true),
        "automaticGain" to (automaticGainControl?.enabled == true)
      )
    )
  }

  private fun releaseVoiceEffects() {
    // Effects are released before their fields are cleared.
    echoCanceler?.release()
    noiseSuppressor?.release()
    automaticGainControl?.release()
    echoCanceler = null
    noiseSuppressor = null
    automaticGainControl = null
  }

  fun stop() {
    // Only the first stop after a start does anything; the interrupts wake the playback thread
    // from takeFirst or its sleep.
    if (!running.compareAndSet(true, false)) return
    captureThread?.interrupt()
    playbackThread?.interrupt()
    runCatching { recorder?.stop() }
    recorder?.release()
    recorder = null
    releaseVoiceEffects()
    runCatching { player?.stop() }
    player?.release()
    player = null
    incoming.clear()
    localDropBoundary.set(null)
    captureThread = null
    playbackThread = null
    // Loss percent, streak and drop counter go back to their defaults so the next start begins
    // fresh.
    networkLossPercent.set(DEFAULT_PACKET_LOSS_PERCENT)
    healthyFeedbackStreak = 0
    droppedIncomingPackets.set(0)
    (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).mode = AudioManager.MODE_NORMAL
  }

  companion object {
    const val SAMPLE_RATE = 48_000
    const val FRAME_DURATION_MS = 20
    /**
     * 48,000 × 20 / 1,000 = 960 samples per frame, and 960 × 2 = 1920 PCM bytes.
     */
    const val SAMPLES_PER_FRAME = SAMPLE_RATE * FRAME_DURATION_MS / 1_000
    const val PCM_BYTES_PER_FRAME = SAMPLES_PER_FRAME * Short.SIZE_BYTES
    const val OPUS_BITRATE = 64_000
    private const val MAX_OPUS_PACKET_BYTES = 800
    private const val MAX_JITTER_PACKETS = 8
    private const val START_JITTER_PACKETS = 2
    private const val MAX_PLC_FRAMES = 3
    private const val AUDIO_STATS_INTERVAL_MS = 10_000L
    private const val DEFAULT_PACKET_LOSS_PERCENT = 5
    private const val HEALTHY_FEEDBACKS_TO_RECOVER = 30
  }
}
