/*
 * The two results of MediaAckWatchdogPolicy.evaluate: keep waiting, or reconnect.
 */
package com.lorrotix.nativeapp

enum class MediaAckWatchdogDecision {
    WAIT,
    RECONNECT,
}
