/*
 * Signs in through the login form. It checks that the dashboard appears, that a non-empty Firebase
 * ID token is posted to /api/auth/firebase and that the device is registered with platform
 * android. With no password, and then with a five-character one, it checks that a message appears,
 * Firebase stays signed out and the session endpoint is never called.
 */
package com.lanmetec.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LoginScreenTest : AppTestBase() {
    @Test
    fun signInOpensDashboardAndRegistersThisPhone() {
        launch()
        compose.onNodeWithText("Email").performTextInput(EMAIL)
        compose.onNodeWithText("Password").performTextInput("secret1")
        compose.onNodeWithText("Sign in").performClick()
        waitFor("Hello, User")
        // The session exchange is not a tRPC call, so its procedure equals its path and its input
        // is the raw JSON body without a json wrapper.
        assertTrue(waitForCall("/api/auth/firebase").asJsonObject["idToken"].asString.isNotEmpty())
        assertEquals("android", waitForCall("notifications.registerDevice").asJsonObject["json"].asJsonObject["platform"].asString)
    }

    @Test
    fun emptyOrRefusedFieldsSignNobodyIn() {
        launch()
        compose.onNodeWithText("Email").performTextInput(EMAIL)
        compose.onNodeWithText("Sign in").performClick()
        waitFor("Enter your email and password")
        compose.onNodeWithText("Password").performTextInput("12345")
        compose.onNodeWithText("Sign in").performClick()
        // A five-character password must produce a message that mentions 6 characters.
        waitFor("6 characters")
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertTrue(seen.none { it.path == "/api/auth/firebase" })
    }
}
