/*
 * Tests the call recordings screen with a MediaPlayer shadow that records each data source and
 * reports a one-minute clip. The first test lists two calls, filters them by a name search and
 * opens the call with a recording. It checks that the player received the absolute recording URL
 * with both the session cookie and the extra server cookie. The second test opens a call that has
 * only a transcript, sees the no-recording notice and sends the call for analysis. It then finds
 * the new summary under the Summarised choice.
 */
package com.lanmetec.app

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanmetec.app.data.ApiClient
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(AndroidJUnit4::class)
@Config(shadows = [RecordingPlayer::class])
class CallRecordingsScreenTest : AppTestBase() {
    /**
     * The phone number ends with the id, so id "2" gives +15550002, which the tests look for. more
     * adds optional fields such as recordingUrl, analysis or transcript.
     */
    private fun call(id: String, name: String, vararg more: Pair<String, Any>) = mapOf(
        "id" to id, "customer" to mapOf("number" to "+1555000$id", "name" to name),
        "startedAt" to "2024-05-01T10:00:00Z", "endedAt" to "2024-05-01T10:02:34Z", *more,
    )

    @Test
    fun listSearchAndPlayWithTheSessionCookie() {
        // Every tRPC answer now also sets this cookie, so the player's Cookie header must carry it
        // beside session=s1.
        setCookie = "theme=dark; Path=/"
        answers["ai.getCalls"] = mapOf("calls" to listOf(
            call("1", "Alice", "recordingUrl" to "/rec/1.wav", "analysis" to mapOf("summary" to "Wants a quote")),
            call("2", "Bob"),
        ))
        signIn()
        launch("call_recording")
        waitFor("+15550002")
        compose.onNodeWithText("Wants a quote").assertExists()
        compose.onNodeWithContentDescription("Search").performClick()
        compose.onNodeWithText("Search calls").performTextInput("alice")
        // The query is lowercase while the name is capitalised, and the other call's row must
        // still disappear.
        compose.waitUntil { compose.onAllNodesWithText("+15550002").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("+15550001").performClick()
        waitFor("Pause")
        val (url, headers) = RecordingPlayer.opened.last()
        // The cookie header is split into a set, so the order of the two cookies does not matter.
        // The URL is expected as BASE_URL followed by the relative recordingUrl.
        assertEquals(ApiClient.BASE_URL + "/rec/1.wav" to setOf("session=s1", "theme=dark"), url to headers["Cookie"]!!.split("; ").toSet())
        compose.onNodeWithContentDescription("Pause").performClick()
        waitFor("Play")
    }

    @Test
    fun callWithoutRecordingSaysSoAndCanBeAnalyzed() {
        answers["ai.getCalls"] = mapOf("calls" to listOf(call("3", "Carol", "transcript" to "Hi, I need a plumber")))
        answers["ai.analyzeCall"] = mapOf("summary" to "Needs a plumber")
        signIn()
        launch("call_recording")
        waitFor("+15550003")
        compose.onNodeWithText("+15550003").performClick()
        waitFor("This call has no recording")
        compose.onAllNodesWithText(" / ", substring = true).assertCountEquals(0)
        compose.onNodeWithText("Analyze").performClick()
        val input = waitForCall("ai.analyzeCall").asJsonObject["json"].asJsonObject
        // Both the call id and its transcript must be sent to ai.analyzeCall.
        assertEquals("3" to "Hi, I need a plumber", input["callId"].asString to input["transcript"].asString)
        waitFor("Needs a plumber")
        // Selecting Summarised must still show this call with its new summary and no Analyze
        // button.
        compose.onNodeWithText("Summarised").performScrollTo().performClick()
        compose.onNodeWithText("Needs a plumber").assertExists()
        compose.onNodeWithText("Analyze").assertDoesNotExist()
    }
}

/** Remembers what the app asked to play, and plays anything for a minute. */
@Implements(MediaPlayer::class)
class RecordingPlayer : ShadowMediaPlayer() {
    @Implementation
    override fun setDataSource(context: Context, uri: Uri, headers: Map<String, String>?) {
        // A null headers map is stored as an empty map. opened lives in the companion object, so
        // it keeps entries across instances and tests, and tests read its last entry.
        opened += uri.toString() to headers.orEmpty()
        // Registers a duration of 60,000 ms and a preparation delay of 0 for this source. This
        // must happen before super.setDataSource, because ShadowMediaPlayer looks up the media
        // info for a data source there.
        addMediaInfo(DataSource.toDataSource(context, uri, headers), MediaInfo(60_000, 0))
        super.setDataSource(context, uri, headers)
    }

    companion object { val opened = mutableListOf<Pair<String, Map<String, String>>>() }
}
