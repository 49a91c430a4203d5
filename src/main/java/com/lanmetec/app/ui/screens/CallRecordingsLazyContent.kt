package com.lanmetec.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanmetec.app.data.CallAnalysis
import com.lanmetec.app.data.CallAudioPlayer

// List content for the call recordings screen: a loading, error or empty row,
// one card per recording, and a trailing spacer.
internal class CallRecordingsLazyContent(
    private val recordings: List<CallRecording>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val player: CallAudioPlayer,
    private val context: Context,
    private val onAnalyzed: (CallRecording, CallAnalysis) -> Unit
) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope): Unit = with(lazyListScope) {
        // Only the first matching status row is shown: loading outranks error, and error outranks
        // empty.
        when {
            loading.value -> item { CircularProgressIndicator() }
            error.value != null -> item { Text(error.value ?: "") }
            recordings.isEmpty() -> item { Text("No recordings yet") }
        }
        // Cards are still emitted after a loading or error row, since this call sits outside the
        // status branch.
        items(recordings) { recording ->
            RecordingCard(
                recording = recording,
                isActive = player.currentId == recording.id,
                playerStatus = player.status,
                progress = player.progress,
                positionMs = player.positionMs,
                durationMs = player.durationMs,
                // Player state is read when the card is tapped, not when it was composed: the active
                // recording pauses while Playing, resumes while Paused and stops while Loading; any
                // other tap starts this recording.
                onClick = TogglePlaybackAction(player, context, recording),
                onAnalyzed = { onAnalyzed(recording, it) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
            )
        }
        // Follows the last card, and is added even when there are no recordings.
        item { Spacer(Modifier.height(24.dp)) }
    }
}
