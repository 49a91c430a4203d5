/*
 * Tests the credit purchase screen, which the low_balance notification type opens. An eligible
 * account that picks the 500 package sends credits.purchaseCredits with amount 500 and method
 * paypal, then opens the PayPal approval URL for the returned order in a VIEW intent. An account
 * left on the default answers sees the refusal reason and a disabled buy button, and no order is
 * sent.
 */
package com.lanmetec.app

import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanmetec.app.data.CreditOrder
import com.lanmetec.app.data.Repository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class BuyCreditsScreenTest : AppTestBase() {
    @Test
    fun choosingAPackageStartsAPayPalOrderForItsCredits() {
        // Replaces the default refusal so the buy buttons are enabled.
        answers["credits.getPurchaseEligibility"] = mapOf("allowed" to true)
        answers["credits.purchaseCredits"] = mapOf("orderId" to "ORDER-7")
        signIn()
        launch("low_balance")
        waitFor("Buy 100 credits")
        compose.onNodeWithText("500 credits").performScrollTo().performClick()
        compose.onNodeWithText("Buy 500 credits").performScrollTo().performClick()
        // tRPC inputs arrive wrapped in a json object, so the order fields are read from inside
        // it.
        val input = waitForCall("credits.purchaseCredits").asJsonObject["json"].asJsonObject
        assertEquals(500, input["amount"].asInt)
        assertEquals("paypal", input["paymentMethod"].asString)
        // The VIEW intent starts only after the order answer arrives, so the test waits for it
        // before reading it.
        compose.waitUntil(10_000) { shadowOf(getApplication()).peekNextStartedActivity() != null }
        val started = shadowOf(getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Repository.paypalApprovalUrl(CreditOrder("ORDER-7")), started.dataString)
    }

    @Test
    fun anAccountThatMayNotBuySeesWhyAndSendsNoOrder() {
        signIn()
        launch("low_balance")
        waitFor("Credits need a paid plan")
        waitFor("Buy 100 credits")
        // The click is still performed on the disabled button. waitForIdle then lets any resulting
        // work finish before the test checks that no order was sent.
        compose.onNodeWithText("Buy 100 credits").performScrollTo().assertIsNotEnabled().performClick()
        compose.waitForIdle()
        assertTrue(seen.none { it.procedure == "credits.purchaseCredits" })
    }
}
