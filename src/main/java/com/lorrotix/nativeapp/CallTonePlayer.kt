/*
 * Ringback is a repeating scheduled task that runs until it is cancelled, and status beeps are
 * one-off tasks. All tone work goes through the one executor, so tone starts and stops on the
 * shared generator run in the order they were queued.
 */
package com.lorrotix.nativeapp

import android.media.AudioManager
import android.media.ToneGenerator
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Plays the ringback and connection status tones on a single background thread.
 */
class CallTonePlayer {
    private val executor = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "lorrotix-call-tones").apply { isDaemon = true }
    }
    /**
     * One generator, at volume 70 on the music stream, is reused for every tone.
     */
    private val tone = ToneGenerator(AudioManager.STREAM_MUSIC, 70)
    private var ringback: ScheduledFuture<*>? = null

    @Synchronized
    fun startRingback() {
        // If a ringback task is still scheduled, a repeat call does nothing.
        if (ringback?.isCancelled == false) return
        // The first beep plays at once, then the next runs 3,200 ms after the previous task ends.
        ringback = executor.scheduleWithFixedDelay(
            { tone.startTone(ToneGenerator.TONE_SUP_RINGTONE, RINGBACK_BEEP_MS) },
            0L,
            RINGBACK_PERIOD_MS,
            TimeUnit.MILLISECONDS,
        )
    }

    @Synchronized
    fun stopRingback() {
        ringback?.cancel(false)
        ringback = null
        // This is queued behind any pending tasks, so it silences a beep that has already started.
        executor.execute { tone.stopTone() }
    }

    fun playConnectionLost() {
        // Ringback is cancelled first, so no later ringback beep follows the loss beep.
        stopRingback()
        executor.execute {
            tone.startTone(ToneGenerator.TONE_PROP_NACK, STATUS_BEEP_MS)
        }
    }

    fun playConnectionRestored() {
        executor.execute {
            tone.startTone(ToneGenerator.TONE_PROP_ACK, STATUS_BEEP_MS)
        }
    }

    fun stopAll() = stopRingback()

    private companion object {
        const val RINGBACK_BEEP_MS = 1_100
        const val RINGBACK_PERIOD_MS = 3_200L
        const val STATUS_BEEP_MS = 180
    }
}
