/*
 * Checks that the profile tab shows the business name from business.getProfile and the plan name
 * from dashboard.getClientStats. Its support and call alert rows open screens whose Back returns
 * to the profile. Signing out clears the Firebase user and the API auth headers and shows the
 * login form, and pressing back there finishes the activity.
 */
package com.lanmetec.app

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.auth.FirebaseAuth
import com.lanmetec.app.data.ApiClient
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ProfileScreenTest : AppTestBase() {
    @Test
    fun profileShowsTheBusinessAndPlanAndOpensItsLinks() {
        answers["business.getProfile"] = mapOf("profile" to mapOf("businessName" to "Acme Plumbing"))
        answers["dashboard.getClientStats"] = mapOf("currentPlan" to mapOf("name" to "Growth plan"))
        signIn()
        launch()
        waitFor("Hello, User")
        compose.onNodeWithText("Profile").performClick()
        waitFor("Acme Plumbing")
        waitFor("Growth plan")
        compose.onNodeWithText("Support tickets").performScrollTo().performClick()
        // The default support.getMyTickets answer is an empty list, so the empty state appears.
        waitFor("No tickets yet")
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Call alerts").performScrollTo().performClick()
        waitFor("Turn on alerts")
        compose.onNodeWithContentDescription("Back").performClick()
        waitFor("Acme Plumbing")
    }

    @Test
    fun signOutDropsTheSessionAndBackLeavesTheApp() {
        signIn()
        val app = launch()
        waitFor("Hello, User")
        compose.onNodeWithText("Profile").performClick()
        compose.onNodeWithText("Sign out").performScrollTo().performClick()
        waitFor("Password")
        assertNull(FirebaseAuth.getInstance().currentUser)
        // An empty map means no session is attached to later API calls.
        assertTrue(ApiClient.authHeaders().isEmpty())
        // onActivity runs on the activity's thread, so isFinishing already reflects the back press
        // when it is checked.
        app.onActivity {
            it.onBackPressedDispatcher.onBackPressed()
            assertTrue(it.isFinishing)
        }
    }
}
