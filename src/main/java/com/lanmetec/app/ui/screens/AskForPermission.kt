package com.lanmetec.app.ui.screens

import androidx.compose.runtime.MutableState
import com.lanmetec.app.data.Push

internal suspend fun askForPermission(
    telegramAvailable: MutableState<Boolean>,
    telegramLinked: MutableState<Boolean>,
    pushDevices: MutableState<Int>,
    error: MutableState<String?>,
) {
    // Register with force = true first, then refresh, so the shown state reflects the registration.
    Push.register(force = true)
    refresh(telegramAvailable, telegramLinked, pushDevices, error)
}
