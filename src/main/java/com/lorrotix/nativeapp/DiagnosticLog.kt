/*
 * Process-wide logging facade that creates one DiagnosticLogStore on the first initialize call,
 * chains an uncaught-exception handler and records a session-start event. Until initialize runs,
 * the store is null, so info, warn and error drop their events and snapshot returns null. Error
 * events carry only the throwable's simple class name, never its message.
 */
package com.lorrotix.nativeapp

import android.content.Context
import android.os.Build

object DiagnosticLog {
  @Volatile
  private var store: DiagnosticLogStore? = null

  @Volatile
  private var crashHandlerInstalled: Boolean = false

  @Synchronized
  fun initialize(context: Context) {
    // Later calls return here, so the store, crash handler and start event happen once per
    // process, and @Synchronized stops two threads from both passing this check.
    if (store != null) return
    store = DiagnosticLogStore(context.applicationContext)
    installCrashHandler()
    info(
      "app.session.started",
      mapOf(
        "versionCode" to BuildConfig.VERSION_CODE,
        "versionName" to BuildConfig.VERSION_NAME,
        "sdk" to Build.VERSION.SDK_INT,
      ),
    )
  }

  fun info(event: String, fields: Map<String, Any?> = emptyMap()) = record("info", event, fields)

  fun warn(event: String, fields: Map<String, Any?> = emptyMap()) = record("warn", event, fields)

  fun error(event: String, error: Throwable? = null, fields: Map<String, Any?> = emptyMap()) {
    // Adding the pair with plus replaces any caller-supplied "errorClass" entry.
    val safeFields = if (error == null) fields else fields + ("errorClass" to error.javaClass.simpleName)
    record("error", event, safeFields)
  }

  fun snapshot(): DiagnosticSnapshot? = store?.snapshot()

  private fun record(level: String, event: String, fields: Map<String, Any?>) {
    store?.record(level, event, fields)
  }

  private fun installCrashHandler() {
    if (crashHandlerInstalled) return
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    // The handler logs the thread name, cut to 48 characters, and the first 12 stack frames joined
    // by " | ". The sanitizer then caps that stack string at 160 characters. Afterwards the
    // handler passes control to whatever handler was installed before.
    Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
      // Logging must never prevent the previous handler from running.
      runCatching {
        error(
          "app.uncaught",
          throwable,
          mapOf(
            "thread" to thread.name.take(48),
            "stack" to throwable.stackTrace.take(12).joinToString(" | ") { frame ->
              "${frame.className}.${frame.methodName}(${frame.fileName ?: "?"}:${frame.lineNumber})"
            },
          ),
        )
      }
      previous?.uncaughtException(thread, throwable)
    }
    crashHandlerInstalled = true
  }
}
