package com.lorrotix.nativeapp

/**
 * Describes one published build; sha256 and sizeBytes describe its downloadable file.
 */
data class AppUpdate(
    val versionCode: Int,
    val versionName: String,
    val downloadPath: String,
    val sha256: String,
    val sizeBytes: Long,
)
