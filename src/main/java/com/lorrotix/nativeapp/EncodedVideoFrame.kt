/*
 * Holds one encoded video frame's bytes, size, rotation and frame-type flags.
 */
package com.lorrotix.nativeapp

data class EncodedVideoFrame(
  val payload: ByteArray,
  val width: Int,
  val height: Int,
  val rotationQuarter: Int,
  val codecConfig: Boolean,
  val keyFrame: Boolean,
)
