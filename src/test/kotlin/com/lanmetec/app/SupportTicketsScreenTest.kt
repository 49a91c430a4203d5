/*
 * Reaches the support tickets screen from the profile, with the list served from the mutable
 * tickets property, and opens a new ticket form with a description filled in. The test expects
 * tkt_0000abc123 to appear as #ABC123. The first test sends a ticket, checks the four fields sent
 * to support.createTicket, sees the refreshed list and filters it to resolved tickets. The second
 * gets a refusal and checks that the form keeps its text, shows the message and does not reload
 * the list.
 */
package com.lanmetec.app

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SupportTicketsScreenTest : AppTestBase() {
    private fun ticket(id: String, subject: String, status: String, category: String, priority: String) = mapOf(
        "id" to id, "subject" to subject, "status" to status, "category" to category,
        "priority" to priority, "createdAt" to "2024-05-01T10:00:00Z",
    )
    private var tickets = listOf(
        ticket("tkt_0000abc123", "Cannot hear callers", "open", "technical", "high"),
        ticket("tkt_0000def456", "Refund please", "resolved", "billing", "low"),
    )

    private fun openNewTicket() {
        // A function answer, so each list read returns the current value of tickets, including a
        // ticket added during the test.
        answers["support.getMyTickets"] = { tickets }
        signIn()
        launch()
        waitFor("Hello, User")
        compose.onNodeWithText("Profile").performClick()
        compose.onNodeWithText("Support tickets").performScrollTo().performClick()
        waitFor("#ABC123")
        // Searches the unmerged tree so that the text node itself is found and clicked.
        compose.onNodeWithText("New ticket", useUnmergedTree = true).performClick()
        compose.onNodeWithText("Description").performTextInput("Calls drop after 10 seconds")
    }

    /**
     * Waits until no node shows text, failing if that takes longer than waitUntil's default
     * timeout.
     */
    private fun gone(text: String) = compose.waitUntil { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    @Test
    fun ticketsAreListedFilteredAndANewOneIsSent() {
        openNewTicket()
        compose.onNodeWithText("Subject").performTextInput("Calls drop")
        compose.onNodeWithText("billing").performClick()
        compose.onNodeWithText("high").performClick()
        // The ticket is added before Send, so the list read that follows creation already includes
        // it.
        tickets = tickets + ticket("tkt_0000fff789", "Calls drop", "open", "billing", "high")
        compose.onNodeWithText("Send").performClick()
        val input = waitForCall("support.createTicket").asJsonObject["json"].asJsonObject
        assertEquals(listOf("Calls drop", "Calls drop after 10 seconds", "billing", "high"),
            listOf("subject", "description", "category", "priority").map { input[it].asString })
        // The form closes once the ticket is created, which removes its Description field.
        gone("Description")
        waitFor("#FFF789")
        compose.onNodeWithText("#DEF456").assertExists()
        // Several nodes read Resolved, so the first match is clicked. Afterwards only the resolved
        // ticket should remain.
        compose.onAllNodesWithText("Resolved").onFirst().performClick()
        gone("#FFF789")
        gone("#ABC123")
        compose.onNodeWithText("Refund please").assertExists()
    }

    @Test
    fun refusedTicketKeepsTheFormWithTheMessage() {
        answers["support.createTicket"] = Refusal(400, "Please add a subject")
        openNewTicket()
        compose.onNodeWithText("Send").performClick()
        waitFor("Please add a subject")
        compose.onNodeWithText("Calls drop after 10 seconds").assertExists()
        // Exactly one list read means the refused create did not trigger a reload of the list.
        assertEquals(1, seen.count { it.procedure == "support.getMyTickets" })
    }
}
