/*
 * Labels the Telegram disconnect button, showing a working message instead while the shared busy
 * flag is true.
 */
package com.lanmetec.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.DisconnectButtonLabel(busy: MutableState<Boolean>) {
  Text(if (busy.value) "Working…" else "Disconnect Telegram")
}
