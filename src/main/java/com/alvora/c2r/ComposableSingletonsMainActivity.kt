/*
 * Holds composable lambdas as vals of one object, so each lambda is created once and the same
 * instance is shared by every caller.
 */
package com.alvora.c2r

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsMainActivityKt {
    internal val emptyContent: @Composable () -> Unit = {}

    /**
     * Draws one up-arrow character in the theme's titleLarge style and runs inside a RowScope.
     */
    internal val upArrowLabel: @Composable RowScope.() -> Unit = {
        Text(
          "\u2191",
          style = MaterialTheme.typography.titleLarge,
        )
      }

    // Preview of the main screen with no-op callbacks
    internal val screenPreview: @Composable () -> Unit = {
        AlvoRaParityScreen(
           "en",
           "dark",
           "",
           "",
           {},
           {},
           {},
           {},
        )
      }
  }
