// The README's start, not a test: it runs the real MainActivity on Robolectric (the phone stand-in)
// against the backend replacement that stubs/start.sh starts, drives it with the steps given in
// -Dstart.steps as a user would, prints what the screen shows after each step and writes a PNG of
// the screen at each `shot` step and at the end. Surefire runs it only when asked with
// -Dtest=StartApp. PhoneMediaPlayer below stands in for the phone's audio decoder.
package com.lanmetec.app

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.auth.FirebaseAuth
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(AndroidJUnit4::class)
@Config(shadows = [PhoneMediaPlayer::class])
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val out = File(System.getProperty("start.out") ?: "target/screens").apply { mkdirs() }
        val context = ApplicationProvider.getApplicationContext<Context>()
        // -Dstart.signIn=email:password: the account stayed signed in on this phone, as Firebase keeps it.
        System.getProperty("start.signIn")?.let {
            FirebaseAuth.getInstance().signInWithEmailAndPassword(it.substringBefore(':'), it.substringAfter(':'))
        }
        val intent = Intent(context, MainActivity::class.java)
        System.getProperty("start.type")?.let { intent.putExtra("notification_type", it) }
        val scenario = ActivityScenario.launch<MainActivity>(intent)
        settle()
        val steps = System.getProperty("start.steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }
        for (step in steps) {
            val verb = step.substringBefore(':')
            val arg = step.substringAfter(':', "")
            println("> $step")
            when (verb) {
                "type" -> node(arg.substringBefore('=')).performTextInput(arg.substringAfter('='))
                "click" -> node(arg).apply { runCatching { performScrollTo() } }.performClick()
                "wait" -> compose.waitUntil(20_000) { has(arg) }
                "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                "resume" -> { scenario.moveToState(Lifecycle.State.STARTED); scenario.moveToState(Lifecycle.State.RESUMED) }
                "allow" -> scenario.onActivity { activity ->
                    // The user presses Allow in the permission dialog the app opened last.
                    val request = shadowOf(activity).lastRequestedPermission
                    shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
                    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
                }
                "follow" -> follow(shadowOf(context as android.app.Application).nextStartedActivity)
                "sleep" -> repeat((arg.toInt() / 250).coerceAtLeast(1)) { tick() }
                "shot" -> shoot(scenario, File(out, "$arg.png"))
                else -> error("unknown step $step")
            }
            settle()
            println(screenText())
        }
        shoot(scenario, File(out, "final.png"))
        println("screen:\n" + screenText())
    }

    /** The first node showing [label] exactly, else the first that contains it. */
    private fun node(label: String) =
        compose.onAllNodes(hasText(label) or hasContentDescription(label)).takeIf { it.fetchSemanticsNodes().isNotEmpty() }?.onFirst()
            ?: compose.onAllNodes(hasText(label, substring = true)).onFirst()

    private fun has(label: String) =
        compose.onAllNodes(hasText(label, substring = true) or hasContentDescription(label)).fetchSemanticsNodes().isNotEmpty()

    /** Lets the app's network calls land and the screen settle. */
    private fun settle() = repeat(6) { tick() }

    /** A quarter second passes, for the app's threads and for the phone's clock alike. */
    private fun tick() {
        compose.waitForIdle()
        Thread.sleep(250)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        compose.mainClock.advanceTimeBy(250)
    }

    /** Opens a link the app handed to another app, as that app would (only links to this machine). */
    private fun follow(intent: Intent?) {
        val url = intent?.data?.toString() ?: return println("no link was opened")
        if (Uri.parse(url).host !in setOf("127.0.0.1", "localhost")) return println("opened elsewhere: $url")
        val connection = URL(url).openConnection() as HttpURLConnection
        println("opened $url: ${connection.responseCode}")
        connection.disconnect()
    }

    private fun screenText(): String {
        val lines = ArrayList<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.let { texts -> lines += texts.joinToString(" ") { it.text } }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { lines += "[${it.text}]" }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.let { lines += "(${it.joinToString()})" }
            node.children.forEach(::walk)
        }
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        return lines.joinToString(" | ")
    }

    private fun shoot(scenario: ActivityScenario<MainActivity>, file: File) {
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("wrote $file")
    }
}

/** The phone's decoder: fetches the recording with the request headers and plays for its length. */
@Implements(android.media.MediaPlayer::class)
class PhoneMediaPlayer : ShadowMediaPlayer() {
    @Implementation
    override fun setDataSource(context: Context, uri: Uri, headers: Map<String, String>?) {
        val connection = URL(uri.toString()).openConnection() as HttpURLConnection
        headers?.forEach { (name, value) -> connection.setRequestProperty(name, value) }
        val source = DataSource.toDataSource(context, uri, headers)
        if (connection.responseCode == 200) {
            val wav = connection.inputStream.use { it.readBytes() }
            // PCM WAV: byte rate at offset 28, data after the 44-byte header.
            val byteRate = (wav[28].toInt() and 0xff) or ((wav[29].toInt() and 0xff) shl 8) or ((wav[30].toInt() and 0xff) shl 16)
            addMediaInfo(source, MediaInfo(((wav.size - 44) * 1000L / byteRate).toInt(), 0))
        } else {
            addException(source, IllegalStateException("HTTP ${connection.responseCode}"))
        }
        connection.disconnect()
        super.setDataSource(context, uri, headers)
    }
}
