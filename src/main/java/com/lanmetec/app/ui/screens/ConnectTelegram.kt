package com.lanmetec.app.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.lanmetec.app.data.Repository

// Requests a Telegram link and opens it; failing to open it is reported as a missing Telegram app.
internal suspend fun connectTelegram(
  context: Context,
  error: MutableState<String?>,
  busy: MutableState<Boolean>,
) {
  Repository.createTelegramLink().fold(
    onSuccess = { link ->
      val opened = runCatching {
        // startActivity throws when no app can handle the link. runCatching turns that into the
        // install message.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link.url)))
      }
      if (opened.isFailure) error.value = "Install Telegram to connect it"
    },
    onFailure = { error.value = it.message ?: "Could not start the connection" },
  )
  // Cleared after success and failure alike, so the buttons are enabled again.
  busy.value = false
}
