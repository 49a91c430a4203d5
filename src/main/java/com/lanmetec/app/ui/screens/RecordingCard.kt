/*
 * Draws one recorded call as a tappable card with a play button, the caller number, a New badge,
 * date and duration, an optional summary, a progress area and an Analyze action. All playback
 * state is passed in; the card only compares isActive with playerStatus to choose the icon, the
 * spinner and whether to draw progress. The only local state is the analyze request flag and its
 * error, both reset per recording id. Analyze calls the repository in a coroutine scoped to this
 * card.
 */
package com.lanmetec.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanmetec.app.data.CallAnalysis
import com.lanmetec.app.data.CallAudioPlayer
import com.lanmetec.app.data.Repository
import com.lanmetec.app.ui.components.GlassCard
import com.lanmetec.app.ui.theme.darkSlate700
import com.lanmetec.app.ui.theme.indigo500
import com.lanmetec.app.ui.theme.red500
import com.lanmetec.app.ui.theme.textMuted
import com.lanmetec.app.ui.theme.textSecondary
import kotlinx.coroutines.launch

/**
 * One call in the recordings list. Tapping the card hands playback to [onClick]; the player
 * fields are only drawn while [isActive] and its recording is loading, playing or paused. A call
 * with a transcript but no analysis offers "Analyze", whose result goes to [onAnalyzed] to be kept
 * with the call in the screen's list.
 */
@Composable
fun RecordingCard(
    recording: CallRecording,
    isActive: Boolean,
    playerStatus: CallAudioPlayer.Status,
    progress: Float,
    positionMs: Int,
    durationMs: Int,
    onClick: () -> Unit,
    onAnalyzed: (CallAnalysis) -> Unit,
    modifier: Modifier = Modifier,
) {
    // If the card leaves composition, for example by scrolling out of a lazy list, a pending
    // analyze coroutine is cancelled and its result is dropped.
    val scope = rememberCoroutineScope()
    // Keyed by id: cards are placed by position, so a filter change must not carry one call's
    // analysis state over to another.
    var analyzing by remember(recording.id) { mutableStateOf(false) }
    var analyzeError by remember(recording.id) { mutableStateOf<String?>(null) }
    // Copied to a local so that the null check further down can use it directly.
    val summary = recording.summary
    // Both flags require isActive, so another card's Playing or Loading state never shows Pause or
    // a spinner here.
    val playing = isActive && playerStatus == CallAudioPlayer.Status.Playing
    val loading = isActive && playerStatus == CallAudioPlayer.Status.Loading

    GlassCard(
        modifier
            .clip(RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(if (isActive) indigo500 else darkSlate700),
                contentAlignment = Alignment.Center,
            ) {
                // During Loading a spinner replaces the play and pause icon.
                if (loading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                } else {
                    // Any status other than Playing shows the Play icon, including every card that
                    // is not active.
                    Icon(
                        imageVector = if (playing) Icons.Default.Pause else Icons.Default.PlayArrow,
                        contentDescription = if (playing) "Pause" else "Play",
                        tint = Color.White,
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        recording.phoneNumber,
                        color = Color.White,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    if (recording.isNew) {
                        Spacer(Modifier.width(8.dp))
                        Text(
                            "New",
                            modifier = Modifier
                                .clip(RoundedCornerShape(50))
                                .background(indigo500)
                                .padding(horizontal = 8.dp, vertical = 2.dp),
                            color = Color.White,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                // dateTime and duration are shown exactly as the recording holds them; no
                // formatting happens here.
                Text(
                    "${recording.dateTime} · ${recording.duration}",
                    color = textMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        if (summary != null) {
            Spacer(Modifier.height(8.dp))
            // Long summaries are cut to three lines with an ellipsis.
            Text(
                summary,
                color = textSecondary,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }

        // Only this card's own recording shows progress; a call without one stays Idle.
        if (isActive && playerStatus != CallAudioPlayer.Status.Idle) {
            Spacer(Modifier.height(12.dp))
            // During Loading the bar still shows whatever progress value the caller passes.
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier.fillMaxWidth(),
                color = indigo500,
                trackColor = darkSlate700,
            )
            Spacer(Modifier.height(4.dp))
            // During Loading the times are hidden. Otherwise, for example, 61500 and 154000 ms
            // show as "1:01 / 2:34".
            Text(
                if (loading) "Loading" else "${formatPlaybackTime(positionMs)} / ${formatPlaybackTime(durationMs)}",
                color = textMuted,
                style = MaterialTheme.typography.labelSmall,
            )
        }

        // The server can analyse only a transcript, and a call already analysed keeps its result.
        if (recording.call.transcript != null && recording.call.analysis == null) {
            Spacer(Modifier.height(4.dp))
            // Sets analyzing first so the button is disabled and relabelled before the request
            // starts.
            TextButton(
                onClick = {
                    analyzing = true
                    analyzeError = null
                    scope.launch {
                        // On success the analysis goes to onAnalyzed. On failure the button stays
                        // so the user can try again. Once the caller stores the analysis on the
                        // call, analysis is no longer null and the button is no longer drawn.
                        Repository.analyzeCall(recording.call)
                            .onSuccess(onAnalyzed)
                            .onFailure { analyzeError = it.message ?: "Could not analyse this call" }
                        // Reset after either outcome so the button is enabled again.
                        analyzing = false
                    }
                },
                enabled = !analyzing,
            ) { Text(if (analyzing) "Analyzing…" else "Analyze") }
        }
        // Placed outside the Analyze block, so the message stays visible even if the button itself
        // is no longer drawn.
        analyzeError?.let {
            Text(it, color = red500, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Milliseconds as m:ss, e.g. 154000 gives "2:34". */
private fun formatPlaybackTime(ms: Int): String {
    // Integer division drops the leftover milliseconds: 61999 becomes 61 seconds and shows "1:01".
    // Minutes have no upper limit, so 3600000 shows "60:00".
    val seconds = ms / 1000
    return "%d:%02d".format(seconds / 60, seconds % 60)
}
