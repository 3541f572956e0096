/*
 * One NV21 camera frame with its size and quarter-turn rotation.
 */
package com.lorrotix.nativeapp

data class RawVideoFrame(
    val nv21: ByteArray,
    val width: Int,
    val height: Int,
    val rotationQuarter: Int
)
