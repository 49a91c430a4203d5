/*
 * Connect button label, showing an opening message while busy is true.
 */
package com.lanmetec.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.ConnectTelegramLabel(busy: MutableState<Boolean>) {
    // Reading busy.value makes the label recompose when busy flips.
    Text(if (busy.value) "Opening Telegram…" else "Connect Telegram")
}
