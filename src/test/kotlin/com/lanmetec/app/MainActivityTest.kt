/*
 * Checks that starting MainActivity creates exactly four notification channels and shows sign-in
 * when nobody is signed in. When signed in, the notification_type extra chooses the first screen:
 * low_balance opens credits, call_recording opens the recordings and no extra opens the dashboard.
 */
package com.lanmetec.app

import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest : AppTestBase() {
    @Test
    fun startCreatesTheChannelsAndShowsLoginWhenSignedOut() {
        launch("low_balance")
        val manager = ApplicationProvider.getApplicationContext<android.content.Context>()
            .getSystemService(NotificationManager::class.java)!!
        // The ids are sorted, so the order in which channels are created does not matter.
        assertEquals(listOf("alerts", "call_recordings", "general", "payments"), manager.notificationChannels.map { it.id }.sorted())
        waitFor("Sign in")
    }

    @Test
    fun notificationTypeOpensItsScreenWhenSignedIn() {
        signIn()
        // use closes each scenario before the next one is launched, so only one activity is
        // composing at a time.
        launch("low_balance").use { waitFor("Buy credits") }
        launch("call_recording").use { waitFor("Call Recordings") }
        launch().use { waitFor("Hello, User") }
    }
}
