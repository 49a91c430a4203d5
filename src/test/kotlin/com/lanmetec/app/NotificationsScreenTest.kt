/*
 * Tests the notifications screen, reached from the dashboard with notification permission granted.
 * notifications.status is answered by a function, so each re-read reflects earlier calls.
 * Registering and disabling the device flip a push device count, and a seen disconnect call flips
 * the Telegram link flag. The Telegram test also checks that the link opens in a VIEW intent. When
 * no activity can handle it, the screen asks the user to install Telegram.
 */
package com.lanmetec.app

import android.Manifest
import android.content.Intent
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class NotificationsScreenTest : AppTestBase() {
    /**
     * Passing a function rather than a map makes the status get computed again on every request.
     */
    private fun open(status: () -> Map<String, Any>) {
        answers["notifications.status"] = status
        shadowOf(getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signIn()
        launch()
        compose.onNodeWithContentDescription("Notifications").performClick()
    }

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun alertsTurnOnSendATestAndTurnOff() {
        // devices starts at 0, so the first status read offers to turn alerts on.
        var devices = 0 // the server's count; the Dashboard registered this phone before the click
        open { mapOf("pushDevices" to devices) }
        waitFor("Turn on alerts")
        // These answers are set only after the first status read. They change the count the next
        // status read reports and return null, which gives an empty result.
        answers["notifications.registerDevice"] = { devices = 1; null }
        answers["notifications.disableDevicePush"] = { devices = 0; null }
        click("Turn on alerts")
        waitFor("Alerts arrive on this phone")
        compose.onNodeWithText("On").assertExists()
        click("Send test")
        waitForCall("notifications.sendTestPush")
        // The confirmation must appear only after the dispatcher has seen the test push call.
        waitFor("Sent — it should arrive now.")
        click("Turn off")
        waitForCall("notifications.disableDevicePush")
        waitFor("Turn on alerts")
    }

    @Test
    fun connectTelegramOpensTheLinkOrAsksToInstallTelegram() {
        answers["notifications.createTelegramLink"] = mapOf("url" to "https://t.me/x?start=abc")
        open { mapOf("telegramAvailable" to true) }
        waitFor("Connect Telegram")
        click("Connect Telegram")
        compose.waitUntil(10_000) { shadowOf(getApplication()).peekNextStartedActivity() != null }
        val started = shadowOf(getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://t.me/x?start=abc", started.dataString)
        // checkActivities(true) makes Robolectric throw when no activity resolves an intent, so
        // the second click behaves as on a phone without Telegram.
        shadowOf(getApplication()).checkActivities(true)
        waitFor("Connect Telegram")
        click("Connect Telegram")
        waitFor("Install Telegram to connect it")
    }

    @Test
    fun disconnectTelegramReReadsTheStatus() {
        // The link is reported as present until a disconnect call has been seen, so the status
        // read after that call reports it as gone.
        open { mapOf("telegramAvailable" to true, "telegramLinked" to seen.none { it.procedure == "notifications.disconnectTelegram" }) }
        waitFor("Disconnect Telegram")
        click("Disconnect Telegram")
        waitForCall("notifications.disconnectTelegram")
        waitFor("Connect Telegram")
    }
}
