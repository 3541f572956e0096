/*
 * Normalizes event names, field keys and values before they are written. Event names are
 * lowercased, and keys keep their case. A value whose key contains any listed fragment, ignoring
 * case, is replaced entirely. Other values have bearer tokens and token, signature or nonce
 * parameters masked.
 */
package com.lorrotix.nativeapp

import org.json.JSONObject

private val SENSITIVE_KEY_FRAGMENTS = listOf(
  "token",
  "authorization",
  "signature",
  "nonce",
  "body",
  "text",
  "message",
  "content",
  "name",
  "fcm",
  "uri",
  "url",
  "attachment",
)

internal fun sanitizeDiagnosticEvent(value: String): String {
  return value
    .lowercase()
    .replace(Regex("[^a-z0-9_.-]"), "-")
    .trim('-')
    .take(80)
    .ifBlank { "unknown" }
}

internal fun sanitizeDiagnosticKey(value: String): String {
  return value.replace(Regex("[^A-Za-z0-9_.-]"), "-").take(48).ifBlank { "value" }
}

// Redacts values under sensitive keys and strips credentials from free-form text.
internal fun sanitizeDiagnosticValue(key: String, value: Any?): Any {
  // Matching is by substring, so keys like "username" or "contentType" are also redacted.
  if (SENSITIVE_KEY_FRAGMENTS.any { key.contains(it, ignoreCase = true) }) return "[redacted]"
  // Other number types, such as Float or Short, fall through to the string branch and are capped
  // at 160 characters.
  return when (value) {
    null -> JSONObject.NULL
    is Boolean -> value
    is Int -> value
    is Long -> value
    is Double -> value
    else -> value.toString()
      .replace(Regex("(?i)bearer\\s+[A-Za-z0-9._~-]+"), "Bearer [redacted]")
      .replace(Regex("(?i)(token|signature|nonce)=([^&\\s]+)"), "$1=[redacted]")
      .replace(Regex("[\\r\\n\\t]+"), " ")
      .take(160)
  }
}
