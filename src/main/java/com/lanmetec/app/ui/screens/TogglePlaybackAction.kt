/*
 * Binds a player, a context and a recording into a no-argument action that toggles playback of
 * that recording's call.
 */
package com.lanmetec.app.ui.screens

import android.content.Context
import com.lanmetec.app.data.CallAudioPlayer

internal class TogglePlaybackAction(
    private val player: CallAudioPlayer,
    private val context: Context,
    private val recording: CallRecording
) : () -> Unit {
    override fun invoke() {
        player.toggle(context, recording.call)
    }
}
