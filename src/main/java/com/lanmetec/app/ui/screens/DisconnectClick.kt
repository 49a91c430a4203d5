/*
 * Acts as a click handler: it sets busy, asks the repository to disconnect Telegram in a
 * coroutine, keeps any failure message, then refreshes the Telegram and push states before
 * clearing busy.
 */
package com.lanmetec.app.ui.screens

import androidx.compose.runtime.MutableState
import com.lanmetec.app.data.Repository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DisconnectClick(
  private val scope: CoroutineScope,
  private val busy: MutableState<Boolean>,
  private val error: MutableState<String?>,
  private val telegramAvailable: MutableState<Boolean>,
  private val telegramLinked: MutableState<Boolean>,
  private val pushDevices: MutableState<Int>,
) : () -> Unit {
  override fun invoke() {
    busy.value = true
    scope.launch {
      Repository.disconnectTelegram().onFailure {
        error.value = it.message ?: "Could not disconnect Telegram"
      }
      // This runs even when the disconnect fails, so the displayed states are reloaded either way.
      refresh(telegramAvailable, telegramLinked, pushDevices, error)
      busy.value = false
    }
  }
}
