/*
 * Two shared opaque colours used across the screens: a dark text tint and a blue accent.
 */
package com.lorrotix.nativeapp

import androidx.compose.ui.graphics.Color

val Dark = Color(0xFF1F2933)
val Blue = Color(0xFF1E6FD9)
