/*
 * Read-only view of the session identity and both bounded log texts.
 */
package com.lorrotix.nativeapp

data class DiagnosticSnapshot(
  val sessionId: String,
  val appVersion: String,
  val device: String,
  val previousLog: String,
  val currentLog: String,
)
