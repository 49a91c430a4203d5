/*
 * Drives the dashboard with calls timed relative to the moment the test instance is created. Three
 * calls end seconds ago and one is forty days old. The first test checks the counts shown, that
 * the old call is missing from the recent list, and that a call row and each credit shortcut open
 * their screens, with back returning each time. The second checks that a failed eligibility read
 * still shows the general purchase text and hides the Buy minutes button.
 */
package com.lanmetec.app

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Instant
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DashboardScreenTest : AppTestBase() {
    private val now = Instant.now()

    /**
     * Each call lasts 65 seconds. For example, secondsAgo 70 starts 70 seconds before now and ends
     * 5 seconds before now.
     */
    private fun call(name: String, secondsAgo: Long) = mapOf(
        "id" to name, "customer" to mapOf("name" to name), "type" to "inbound",
        "startedAt" to now.minusSeconds(secondsAgo).toString(),
        "endedAt" to now.minusSeconds(secondsAgo - 65).toString(),
    )

    @Test
    fun showsCountsAndRecentCallsAndOpensEachScreen() {
        answers["ai.getCalls"] = mapOf("calls" to listOf(call("Ann", 70), call("Ben", 80), call("Cleo", 90), call("Dan", 40L * 86400)))
        answers["credits.getPurchaseEligibility"] = mapOf("allowed" to true, "planName" to "Pro", "includedMinutes" to 500, "minutesRemaining" to 420)
        signIn()
        val scenario = launch()
        waitFor("Cleo")
        // Four calls are served, three of them recent, and the test expects both figures on
        // screen.
        compose.onNodeWithText("4").assertExists()
        compose.onNodeWithText("3").assertExists()
        compose.onNodeWithText("Dan").assertDoesNotExist()
        // Only the three recent calls are listed, each showing its inbound type.
        compose.onAllNodesWithText("Inbound", substring = true).assertCountEquals(3)
        // onActivity runs the back press on the activity's thread, through its own back
        // dispatcher.
        val back = { scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() } }
        compose.onNodeWithText("Ann").performScrollTo().performClick()
        waitFor("Call Recordings")
        back()
        // Each of these three buttons must lead to the Buy credits screen.
        for (button in listOf("Get Credits", "My Credits", "Buy minutes")) {
            waitFor(button)
            compose.onNodeWithText(button).performScrollTo().performClick()
            waitFor("Buy credits")
            back()
        }
        compose.onNodeWithContentDescription("Notifications").performScrollTo().performClick()
        waitFor("This phone")
    }

    @Test
    fun failedEligibilityReadKeepsTheConfirmedWhenYouPurchaseText() {
        // The eligibility call fails with HTTP 500, so the dashboard has no plan data.
        answers["credits.getPurchaseEligibility"] = Refusal(500, "down")
        signIn()
        launch()
        waitFor("No recent calls")
        compose.onNodeWithText("confirmed when you purchase", substring = true).assertExists()
        compose.onNodeWithText("Buy minutes").assertDoesNotExist()
    }
}
