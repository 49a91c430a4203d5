/*
 * Releases the given CallAudioPlayer when Compose disposes of the effect that returned this
 * result.
 */
package com.lanmetec.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.lanmetec.app.data.CallAudioPlayer

internal class AudioPlayerDisposable(private val player: CallAudioPlayer) : DisposableEffectResult {
    override fun dispose() {
        player.release()
    }
}
