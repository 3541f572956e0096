/*
 * Joins the unread bytes of any number of optional buffers into one array, in argument order, or
 * returns null when none has bytes left.
 */
package com.lorrotix.nativeapp

import java.nio.ByteBuffer

fun concatenateCodecSpecificData(vararg buffers: ByteBuffer?): ByteArray? {
    // Reading through duplicates leaves the callers' buffer positions unchanged; null and empty
    // buffers are skipped.
    val packets = buffers.mapNotNull { buffer ->
        buffer?.duplicate()?.takeIf { it.hasRemaining() }?.let { duplicate ->
            ByteArray(duplicate.remaining()).also(duplicate::get)
        }
    }
    if (packets.isEmpty()) {
        return null
    }

    val result = ByteArray(packets.sumOf { it.size })
    var offset = 0
    packets.forEach { packet ->
        packet.copyInto(result, destinationOffset = offset)
        offset += packet.size
    }
    return result
}
