/*
 * When called as a plain callback, it asks the repository to turn off push for this device, puts
 * any failure message into the shared error state, then calls refresh with the status states
 * before clearing busy.
 */
package com.lanmetec.app.ui.screens

import androidx.compose.runtime.MutableState
import com.lanmetec.app.data.Repository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Turn alerts off for this phone. */
internal class DisablePushAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val notice: MutableState<String?>,
    private val telegramAvailable: MutableState<Boolean>,
    private val telegramLinked: MutableState<Boolean>,
    private val pushDevices: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // Raised before the coroutine starts, so busy is already true while the request runs.
        busy.value = true
        scope.launch {
            Repository.disableDevicePush().onFailure { e ->
                error.value = e.message ?: "Could not turn alerts off"
            }
            // Cleared whether or not the call failed, and before refresh runs.
            notice.value = null
            refresh(telegramAvailable, telegramLinked, pushDevices, error)
            busy.value = false
        }
    }
}
