package com.lanmetec.app.data

/** A one-time deep link the user opens to connect their Telegram account. */
data class TelegramLink(
    val url: String,
    val expiresInMinutes: Int = 15,
)
