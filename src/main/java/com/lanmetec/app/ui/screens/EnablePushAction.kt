/*
 * When called as a callback, it registers this phone for push in a coroutine, or on Android 13 and
 * later without permission it requests notification permission instead.
 */
package com.lanmetec.app.ui.screens

import android.Manifest
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.lanmetec.app.data.Push
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Turn alerts on for this phone — asks for the notification permission first when it is still missing. */
internal class EnablePushAction(
    private val askForPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val scope: CoroutineScope,
    private val notice: MutableState<String?>,
    private val osAllowed: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val telegramAvailable: MutableState<Boolean>,
    private val telegramLinked: MutableState<Boolean>,
    private val pushDevices: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // Any earlier notice is cleared on both paths.
        notice.value = null
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so registration
        // goes straight ahead below that or once osAllowed is true.
        if (osAllowed.value || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            busy.value = true
            scope.launch {
                Push.register(true).onFailure { e ->
                    error.value = e.message ?: "Could not turn alerts on for this phone"
                }
                // Runs after both success and failure, so the shown status is reloaded either way,
                // and busy drops only afterwards.
                refresh(telegramAvailable, telegramLinked, pushDevices, error)
                busy.value = false
            }
        } else {
            // No registration happens on this path, and the Boolean grant result goes to the
            // launcher's own callback.
            askForPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
