/*
 * The calls list screen. One coroutine fetches the calls once and maps each to a CallRecording
 * row. A second effect keeps the shared player's position in step while audio plays, and a
 * disposable effect releases the player. On each recomposition the rows are narrowed by the chip
 * and the search text. An analysis that arrives for a row is written back into recordings, so the
 * filters see it on the next pass.
 */
package com.lanmetec.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.lanmetec.app.data.CallAudioPlayer
import com.lanmetec.app.data.Repository
import com.lanmetec.app.navigation.Screen
import com.lanmetec.app.ui.components.BottomNavBar
import com.lanmetec.app.ui.components.appBarColors
import com.lanmetec.app.ui.theme.darkSlate900
import com.lanmetec.app.ui.theme.red500
import kotlinx.coroutines.delay
import java.time.Duration
import java.time.Instant

/**
 * The filter matches these labels literally; "All", like any unmatched label, shows every call.
 */
private val recordingFilters = listOf("All", "New", "With recording", "Summarised")

/**
 * The calls tab: every call with its recording player, narrowed by a filter chip and an optional
 * search over number, customer name and summary.
 */
@Composable
fun CallRecordingsScreen(onNavigate: (String) -> Unit) {
    val context = LocalContext.current
    // One player for all rows, kept across recompositions and released by the DisposableEffect
    // below.
    val player = remember { CallAudioPlayer() }
    var recordings by remember { mutableStateOf<List<CallRecording>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val searchOpen = remember { mutableStateOf(false) }
    val query = remember { mutableStateOf("") }
    val selectedFilter = remember { mutableStateOf("All") }

    // A notification deep link can open this screen first, so the session is set up before the
    // fetch. Loading ends whether or not the fetch succeeded.
    LaunchedEffect(Unit) {
        Repository.establishSession()
        Repository.getCalls()
            .onSuccess { response ->
                val dayAgo = Instant.now().minus(Duration.ofHours(24))
                recordings = response.calls.map { call ->
                    CallRecording(
                        id = call.id,
                        phoneNumber = call.callerNumber,
                        dateTime = friendlyTime(call.startedAt),
                        duration = call.durationLabel,
                        // A missing or unparsable start time does not count as new.
                        isNew = call.startedAt?.let { runCatching { Instant.parse(it).isAfter(dayAgo) }.getOrNull() } ?: false,
                        summary = call.analysis?.summary,
                        call = call,
                    )
                }
                // Clears a message from an earlier attempt; on failure the list keeps what it
                // held, which is empty on the first load.
                error.value = null
            }
            .onFailure { error.value = it.message ?: "Could not load your calls" }
        loading.value = false
    }

    // Restarts on every status change; the loop runs only while a recording is playing.
    LaunchedEffect(player.status) {
        while (player.status == CallAudioPlayer.Status.Playing) {
            player.syncPosition()
            // The position is synced about twice a second until the status leaves Playing.
            delay(500)
        }
    }

    // Stops and frees the player when the screen leaves composition.
    DisposableEffect(Unit) { AudioPlayerDisposable(player) }

    // Worked example: " 555 " is trimmed to "555"; an empty query passes every call that the chip
    // allows.
    val q = query.value.trim()
    val filtered = recordings.filter { r ->
        val matchesFilter = when (selectedFilter.value) {
            "New" -> r.isNew
            "With recording" -> r.call.recordingUrl != null
            "Summarised" -> r.summary != null
            else -> true
        }
        // Matching ignores case; a call without a customer name or summary matches only on its
        // number, which is why those checks compare with == true.
        matchesFilter && (
            q.isEmpty() ||
                r.phoneNumber.contains(q, ignoreCase = true) ||
                r.call.customer?.name?.contains(q, ignoreCase = true) == true ||
                r.summary?.contains(q, ignoreCase = true) == true
            )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Call Recordings") },
                actions = { SearchToggleButton(searchOpen, query) },
                colors = appBarColors(),
            )
        },
        bottomBar = { BottomNavBar(Screen.Recordings.route, onNavigate) },
        containerColor = darkSlate900,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            if (searchOpen.value) {
                OutlinedTextField(
                    value = query.value,
                    onValueChange = QueryChangeHandler(query),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    placeholder = { Text("Search calls") },
                    singleLine = true,
                )
            }

            LazyRow(
                modifier = Modifier.padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                contentPadding = PaddingValues(horizontal = 16.dp),
                content = FilterRowContent(recordingFilters, selectedFilter),
            )

            // Playback errors show above the list until they are dismissed, apart from the load
            // error shown in the list.
            player.error?.let { message ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        message,
                        modifier = Modifier.weight(1f),
                        color = red500,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    TextButton(onClick = { player.dismissError() }) { Text("Dismiss") }
                }
            }

            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                // An analysis joins its call in the list, so the card, the chips and search see it.
                content = CallRecordingsLazyContent(filtered, loading, error, player, context) { analysed, analysis ->
                    recordings = recordings.map {
                        // Rows are matched by id and all others are kept as they are. The summary
                        // and the call's analysis are both updated, so the two stay the same.
                        if (it.id != analysed.id) it
                        else it.copy(summary = analysis.summary, call = it.call.copy(analysis = analysis))
                    }
                },
            )
        }
    }
}
