/*
 * Stores diagnostic events as JSON lines under the app's files directory and keeps the previous
 * session's log beside the current one. Construction moves the current file into the previous slot
 * and empties it. record appends one sanitized object per line, and snapshot reads both files.
 * Both methods lock the instance, and every file operation swallows its failures.
 */
package com.lorrotix.nativeapp

import android.content.Context
import android.os.Build
import java.io.File
import java.util.UUID
import org.json.JSONObject

internal class DiagnosticLogStore(context: Context) {
  private val directory = File(context.filesDir, "diagnostics").apply { mkdirs() }
  private val currentFile = File(directory, "current.jsonl")
  private val previousFile = File(directory, "previous.jsonl")
  private val sessionId = UUID.randomUUID().toString()
  private val appVersion = "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"
  /**
   * The device text is capped at 160 characters.
   */
  private val device = listOf(Build.MANUFACTURER, Build.MODEL, "Android ${Build.VERSION.SDK_INT}")
    .joinToString(" ")
    .take(MAX_FIELD_LENGTH)

  init {
    // Keep the last session's log and start a fresh one.
    runCatching {
      // A missing or empty current file leaves the previous log untouched, so a session that
      // logged nothing keeps the older log.
      if (currentFile.isFile && currentFile.length() > 0) currentFile.copyTo(previousFile, overwrite = true)
      currentFile.writeText("")
    }
  }

  @Synchronized
  fun record(level: String, event: String, fields: Map<String, Any?>) {
    runCatching {
      // Each line looks like {"at":millis,"level":"info","event":"...","data":{...}}, and "data"
      // is omitted when there are no fields.
      val record = JSONObject()
        .put("at", System.currentTimeMillis())
        .put("level", level.take(8))
        .put("event", sanitizeDiagnosticEvent(event))
      if (fields.isNotEmpty()) {
        val safeFields = JSONObject()
        // Only the first 12 entries in the map's iteration order are kept. Two keys that sanitize
        // to the same text overwrite each other.
        fields.entries.take(MAX_FIELDS).forEach { (key, value) ->
          val safeKey = sanitizeDiagnosticKey(key)
          safeFields.put(safeKey, sanitizeDiagnosticValue(safeKey, value))
        }
        record.put("data", safeFields)
      }
      currentFile.appendText("$record\n")
      if (currentFile.length() > MAX_LOG_BYTES) trimToTail(currentFile)
    }
  }

  @Synchronized
  fun snapshot(): DiagnosticSnapshot {
    return DiagnosticSnapshot(
      sessionId = sessionId,
      appVersion = appVersion,
      device = device,
      previousLog = readBounded(previousFile),
      currentLog = readBounded(currentFile),
    )
  }

  // Keeps the newest lines that fit in MAX_LOG_BYTES (always at least one).
  private fun trimToTail(file: File) {
    val kept = ArrayDeque<String>()
    var size = 0
    for (line in file.readLines().asReversed()) {
      // The count adds 1 byte for the newline. Walking from the end, lines are kept until the
      // total would pass 16384 bytes, and the newest line is always kept even if it alone is
      // larger.
      size += line.toByteArray().size + 1
      if (size > MAX_LOG_BYTES && kept.isNotEmpty()) break
      kept.addFirst(line)
    }
    file.writeText(kept.joinToString("\n", postfix = if (kept.isEmpty()) "" else "\n"))
  }

  private fun readBounded(file: File): String {
    return runCatching {
      // takeLast counts characters, not lines, so the returned text can start mid-line.
      if (!file.isFile) "" else file.readText().takeLast(MAX_LOG_CHARS)
    }.getOrDefault("")
  }

  private companion object {
    const val MAX_LOG_BYTES = 16 * 1024
    const val MAX_LOG_CHARS = 16 * 1024
    const val MAX_FIELDS = 12
    const val MAX_FIELD_LENGTH = 160
  }
}
