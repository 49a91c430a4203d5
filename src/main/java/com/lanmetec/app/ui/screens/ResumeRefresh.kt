package com.lanmetec.app.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Suspends while it passes the same three status states and the error state to refresh, returning
 * refresh's result.
 */
private suspend fun resumeRefresh(
    telegramAvailable: MutableState<Boolean>,
    telegramLinked: MutableState<Boolean>,
    pushDevices: MutableState<Int>,
    error: MutableState<String?>,
) = refresh(telegramAvailable, telegramLinked, pushDevices, error)
