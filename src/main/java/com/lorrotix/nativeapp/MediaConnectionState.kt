/*
 * The three states a media connection can report in this code.
 */
package com.lorrotix.nativeapp

enum class MediaConnectionState {
    CONNECTING,
    CONNECTED,
    RECONNECTING,
}
