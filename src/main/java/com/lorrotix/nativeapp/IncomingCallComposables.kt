/*
 * Holds two fixed Russian button labels, typed as RowScope content, so either can fill any
 * parameter expecting a row-scoped composable.
 */
package com.lorrotix.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object IncomingCallComposables {
  internal val acceptLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Принять")
  }

  internal val declineLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Отклонить")
  }
}
