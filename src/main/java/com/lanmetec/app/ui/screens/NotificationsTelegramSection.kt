/*
 * Renders the Telegram part of the notifications screen, choosing the button by telegramLinked. A
 * linked account gets an outlined disconnect button handled by DisconnectClick, and an unlinked
 * one gets a filled connect button handled by ConnectTelegramClick plus a note. Both buttons read
 * the shared busy flag and stay disabled while it is true.
 */
package com.lanmetec.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanmetec.app.ui.theme.indigo500
import com.lanmetec.app.ui.theme.textMuted
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun NotificationsTelegramSection(
    telegramLinked: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    error: MutableState<String?>,
    telegramAvailable: MutableState<Boolean>,
    pushDevices: MutableState<Int>,
    context: Context,
) {
    Spacer(Modifier.height(14.dp))
        // Linked accounts get the outlined disconnect button. Others get the filled connect button
        // plus the note about the link.
        if (telegramLinked.value) {
            // Unlike the connect handler, DisconnectClick is also handed the availability, link
            // and device-count states.
            OutlinedButton(
                onClick = DisconnectClick(scope, busy, error, telegramAvailable, telegramLinked, pushDevices),
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
                content = { DisconnectButtonLabel(busy) },
            )
        } else {
            // A new ConnectTelegramClick is built on every recomposition, and it needs only the
            // scope, busy, Context and error.
            Button(
                onClick = ConnectTelegramClick(scope, busy, context, error),
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
                colors = ButtonDefaults.buttonColors(containerColor = indigo500),
                content = { ConnectTelegramLabel(busy) },
            )
            Spacer(Modifier.height(8.dp))
            // The expiry note is fixed text and is not read from any state.
            Text(
                "Opens Telegram and asks you to press Start. The link is single-use and expires in 15 minutes.",
                color = textMuted, style = MaterialTheme.typography.bodySmall,
            )
        }
}
