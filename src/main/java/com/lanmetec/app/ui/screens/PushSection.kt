/*
 * Renders the push-alert controls below a 14dp gap. When push is on, it shows two equal-width
 * outlined buttons to send a test and to turn alerts off. Otherwise it shows one full-width indigo
 * button to turn them on. Every button is disabled while the shared busy flag is set. Each click
 * handler is built from the same shared states passed in here.
 */
package com.lanmetec.app.ui.screens

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanmetec.app.ui.theme.indigo500
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun PushSection(
  pushOn: Boolean,
  busy: MutableState<Boolean>,
  scope: CoroutineScope,
  notice: MutableState<String?>,
  error: MutableState<String?>,
  telegramAvailable: MutableState<Boolean>,
  telegramLinked: MutableState<Boolean>,
  pushDevices: MutableState<Int>,
  askForPermission: ManagedActivityResultLauncher<String, Boolean>,
  osAllowed: MutableState<Boolean>,
) {
  Spacer(Modifier.height(14.dp))
  // pushOn is a plain value, so the caller decides which branch shows by recomposing this with a
  // new value.
  if (pushOn) {
    Row(
      horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      // Both buttons use weight(1f), so they split the row width evenly with 8dp between them.
      OutlinedButton(
        onClick = SendTestPush(scope, busy, notice, error),
        modifier = Modifier.weight(1f),
        enabled = !busy.value,
        content = { Text("Send test") },
      )
      OutlinedButton(
        onClick = DisablePushAction(scope, busy, error, notice, telegramAvailable, telegramLinked, pushDevices),
        modifier = Modifier.weight(1f),
        enabled = !busy.value,
        content = { Text("Turn off") },
      )
    }
  } else {
    // Only the enable handler receives the permission launcher and the osAllowed state.
    Button(
      onClick = EnablePushAction(
        askForPermission, scope, notice, osAllowed,
        busy, error, telegramAvailable, telegramLinked, pushDevices,
      ),
      modifier = Modifier.fillMaxWidth(),
      enabled = !busy.value,
      colors = ButtonDefaults.buttonColors(containerColor = indigo500),
    ) { AlertsButtonLabel(busy) }
  }
}
