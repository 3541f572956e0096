/*
 * Decides when overdue media acknowledgements call for a reconnect. evaluate counts stale checks
 * in a row and returns RECONNECT only once requiredStaleChecks is reached. The count resets then,
 * and on any check that is not stale.
 */
package com.lorrotix.nativeapp

class MediaAckWatchdogPolicy(
    private val softTimeoutMs: Long,
    private val hardTimeoutMs: Long,
    private val requiredStaleChecks: Int,
) {
    private var staleChecks = 0

    @Synchronized
    fun evaluate(
        acknowledgementAgeMs: Long,
        queueBytes: Long,
        maxQueueBytes: Long,
        inboundAgeMs: Long?,
    ): MediaAckWatchdogDecision {
        // Pressure means the queue is at least half full: a max of 1000 needs 500 bytes, and a max
        // of 1 gives 0, raised to 1.
        val queuePressure = queueBytes >= (maxQueueBytes / 2).coerceAtLeast(1L)
        val recentInbound = inboundAgeMs?.let { it <= softTimeoutMs } == true
        val stale = acknowledgementAgeMs > softTimeoutMs &&
            (queuePressure || (!recentInbound && acknowledgementAgeMs > hardTimeoutMs))

        return if (stale) {
            staleChecks += 1
            if (staleChecks >= requiredStaleChecks) {
                reset()
                MediaAckWatchdogDecision.RECONNECT
            } else {
                MediaAckWatchdogDecision.WAIT
            }
        } else {
            reset()
            MediaAckWatchdogDecision.WAIT
        }
    }

    @Synchronized
    fun reset() {
        staleChecks = 0
    }
}
