package com.lorrotix.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$IncomingCallActivityKt` {
  /**
   * The RowScope receiver places these labels in Row-based slots, such as button content.
   */
  internal var `lambda$2126305194`: @Composable() RowScope.() -> Unit = {
    Text(text = "Принять")
  }

  internal var `lambda$-1010480461`: @Composable() RowScope.() -> Unit = {
    Text(text = "Отклонить")
  }
}
