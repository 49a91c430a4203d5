/*
 * Acts as a click callback that buys the chosen credit package: it sets the shared busy flag,
 * creates the order in a coroutine, opens its approval URL in a browser and reports failures
 * through the shared error state.
 */
package com.lanmetec.app.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.lanmetec.app.data.Repository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PurchaseCreditsAction(
    private val chosen: CreditPackage?,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        val pack = chosen ?: return
        // A second call while an order is in flight is ignored, so repeated taps create only one
        // order.
        if (busy.value) return
        busy.value = true
        error.value = null
        scope.launch {
            // Create the order, then send the user to PayPal to approve it
            Repository.purchaseCredits(pack.credits)
                .onSuccess { order ->
                    runCatching {
                        val url = Repository.paypalApprovalUrl(order)
                        // Failures in building the URL or starting the activity are caught here,
                        // apart from order-creation failures.
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    }.onFailure {
                        error.value = "Could not open a browser to finish the payment"
                    }
                }.onFailure { e ->
                    error.value = e.message ?: "Could not start the payment"
                }
            // Reached after either outcome, so the action can run again.
            busy.value = false
        }
    }
}
