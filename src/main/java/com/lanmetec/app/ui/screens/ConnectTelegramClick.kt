/*
 * Click handler that marks the screen busy, then runs connectTelegram in the given scope.
 */
package com.lanmetec.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ConnectTelegramClick(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val context: Context,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Busy is set before the launch, so the button disables at once.
        busy.value = true
        scope.launch { connectTelegram(context, error, busy) }
    }
}
