/*
 * Lists the states an update download can be in.
 */
package com.lorrotix.nativeapp

enum class UpdateStatus {
    IDLE,
    PERMISSION_REQUIRED,
    DOWNLOADING,
    PAUSED,
    READY,
    FAILED
}
