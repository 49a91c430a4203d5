package com.lanmetec.app.data

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Single shared MediaPlayer for call recordings, so only one recording plays at a
 * time and tapping play on another call stops the current one. Recordings are read
 * from the URL given by [Repository.recordingUrl], sent with the API auth headers.
 */
class CallAudioPlayer {
    enum class Status { Idle, Loading, Playing, Paused }

    private var player: MediaPlayer? = null

    var currentId by mutableStateOf<String?>(null)
        private set
    var status by mutableStateOf(Status.Idle)
        private set
    /** Set when playback can't start (no recording, network error). */
    var error by mutableStateOf<String?>(null)
        private set

    /** Current playback position and total length, in milliseconds. */
    var positionMs by mutableStateOf(0)
        private set
    var durationMs by mutableStateOf(0)
        private set

    /** 0f..1f progress for a progress bar. */
    val progress: Float
        get() = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f

    /** Poll the player position; call this on a timer while a call is playing. */
    fun syncPosition() {
        val mp = player ?: return
        // Reading currentPosition can throw in some player states, so it is polled only while
        // playing and wrapped in runCatching.
        if (status != Status.Playing) return
        runCatching { positionMs = mp.currentPosition }
    }

    /** Toggle play/pause for [call], switching from any other call's recording. */
    fun toggle(context: Context, call: Call) {
        if (currentId == call.id) {
            when (status) {
                Status.Playing -> pause()
                Status.Paused -> resume()
                // Tapping during loading cancels the pending prepare instead of queuing playback.
                Status.Loading -> stop()
                Status.Idle -> start(context, call)
            }
        } else {
            start(context, call)
        }
    }

    private fun start(context: Context, call: Call) {
        val url = Repository.recordingUrl(call)
        // Without a URL the call is still marked current so the error shows on it, and no player
        // is created.
        if (url == null) {
            currentId = call.id
            status = Status.Idle
            error = "This call has no recording"
            return
        }
        // Releasing first keeps a single player, so the previous recording stops before the new
        // one loads.
        release()
        currentId = call.id
        status = Status.Loading
        error = null
        positionMs = 0
        durationMs = 0
        val mp = MediaPlayer().apply {
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build()
            )
            setOnPreparedListener {
                // Progress stays 0f until here because durationMs is 0 while loading; 30000 of
                // 120000 ms then gives 0.25.
                durationMs = runCatching { it.duration }.getOrDefault(0)
                it.start()
                status = Status.Playing
            }
            setOnCompletionListener { status = Status.Idle; currentId = null; positionMs = 0 }
            // Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener.
            setOnErrorListener { _, _, _ ->
                error = "Could not play this recording. Check your connection and try again."
                status = Status.Idle
                currentId = null
                this.release(); true
            }
        }
        try {
            // Send the auth headers so the recording request is authenticated.
            mp.setDataSource(context, Uri.parse(url), ApiClient.authHeaders())
            mp.prepareAsync()
        } catch (e: Exception) {
            error = "Could not play this recording"
            status = Status.Idle
            currentId = null
            mp.release()
        }
        player = mp
    }

    private fun pause() {
        runCatching { player?.pause() }
        status = Status.Paused
    }

    private fun resume() {
        runCatching { player?.start() }
        status = Status.Playing
    }

    fun stop() {
        release()
        status = Status.Idle
        currentId = null
    }

    fun dismissError() { error = null }

    fun release() {
        runCatching {
            // Listeners are cleared first so a late callback from the old player can't overwrite
            // state set for the next call.
            player?.setOnErrorListener(null)
            player?.setOnPreparedListener(null)
            player?.setOnCompletionListener(null)
            player?.reset()
            player?.release()
        }
        player = null
    }
}
