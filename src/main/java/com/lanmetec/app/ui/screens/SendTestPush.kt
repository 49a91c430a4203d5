/*
 * When called as a callback, it requests a test push in a coroutine and writes either a success
 * notice or the failure message into the shared states.
 */
package com.lanmetec.app.ui.screens

import androidx.compose.runtime.MutableState
import com.lanmetec.app.data.Repository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Ask for a test push. */
internal class SendTestPush(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val notice: MutableState<String?>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        busy.value = true
        scope.launch {
            Repository.sendTestPush().fold(
                    onSuccess = { notice.value = "Sent — it should arrive now." },
                    onFailure = { e -> error.value = e.message ?: "Could not send a test" },
            )
            // Cleared after either outcome, because fold handles success and failure before this
            // line runs.
            busy.value = false
        }
    }
}
