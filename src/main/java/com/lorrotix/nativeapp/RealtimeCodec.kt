/*
 * Codecs with the byte ids that MediaProtocol writes, and lookup by id.
 */
package com.lorrotix.nativeapp

enum class RealtimeCodec(val wireId: Int) {
    OPUS(1),
    H264(2);

    companion object {
        fun fromWire(value: Int): RealtimeCodec? = entries.firstOrNull { it.wireId == value }
    }
}
