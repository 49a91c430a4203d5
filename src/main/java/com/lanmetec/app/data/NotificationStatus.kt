/*
 * Telegram flags and push enabled default to false, and the push device count defaults to zero.
 */
package com.lanmetec.app.data

data class NotificationStatus(
    val telegramAvailable: Boolean = false,
    val telegramLinked: Boolean = false,
    val pushDevices: Int = 0,
    val pushEnabled: Boolean = false,
)
