/*
 * Credit purchase screen: one coroutine loads the session, the entitlement, the balance and the
 * price configuration in turn, and each result lands in local state. creditPackages turns the
 * configuration into four package cards, and the chosen card feeds the buy button. The button runs
 * PurchaseCreditsAction, which shares the busy and error states with this screen, so a running
 * purchase greys out the button and its messages appear at the top. formatCredits renders the
 * balance.
 */
package com.lanmetec.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanmetec.app.data.CreditBalance
import com.lanmetec.app.data.CreditConfig
import com.lanmetec.app.data.Entitlements
import com.lanmetec.app.data.Repository
import com.lanmetec.app.navigation.Screen
import com.lanmetec.app.ui.components.BottomNavBar
import com.lanmetec.app.ui.components.appBarColors
import com.lanmetec.app.ui.components.GlassCard
import com.lanmetec.app.ui.components.GradientButton
import com.lanmetec.app.ui.theme.darkSlate900
import com.lanmetec.app.ui.theme.indigo500
import com.lanmetec.app.ui.theme.purple500
import com.lanmetec.app.ui.theme.red500
import com.lanmetec.app.ui.theme.textMuted
import java.util.Locale
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Shows the credit balance and a few credit packages, and starts a PayPal order for the chosen
 * one. An order can only be made while [Entitlements.canBuyCredits] is true.
 */
@Composable
fun BuyCreditsScreen(onNavigate: (String) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val eligibility by Entitlements.state.collectAsState()
    // Each stays null until the load below fills it; a null balance shows a dash and hides the
    // minutes line.
    var balance by remember { mutableStateOf<CreditBalance?>(null) }
    var creditConfig by remember { mutableStateOf<CreditConfig?>(null) }
    var chosen by remember { mutableStateOf<CreditPackage?>(null) }
    // Shared with PurchaseCreditsAction, which sets and clears them.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // A notification deep link can open this screen directly, so the session is set up first.
    LaunchedEffect(Unit) {
        // The steps run in order in one coroutine. Each failure overwrites error, so the last
        // failing step's message is shown, and a later success does not clear it.
        Repository.establishSession()
        Entitlements.refresh()
            .onFailure { error.value = it.message ?: "Could not check whether this account can buy credits" }
        Repository.getCreditBalance()
            .onSuccess { balance = it }
            .onFailure { error.value = it.message ?: "Could not load your credit balance" }
        Repository.getPublicConfig()
            .onSuccess { creditConfig = it.creditConfig }
            .onFailure { error.value = it.message ?: "Could not load the credit prices" }
    }

    // Rebuilt only when creditConfig changes; before the config loads the list is empty and
    // selected is null, which keeps the button disabled.
    val packages = remember(creditConfig) { creditConfig?.let(::creditPackages) ?: emptyList() }
    // The first package is chosen until the user taps another.
    val selected = chosen?.takeIf { it in packages } ?: packages.firstOrNull()
    // eligibility is read above, so this recomposes whenever the entitlement changes.
    val canBuy = eligibility != null && Entitlements.canBuyCredits

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Buy credits") },
                navigationIcon = { BackNavigationIcon(onBack) },
                colors = appBarColors(),
            )
        },
        bottomBar = { BottomNavBar(Screen.Credits.route, onNavigate) },
        containerColor = darkSlate900,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
        ) {
            error.value?.let {
                Text(
                    text = it,
                    modifier = Modifier.padding(vertical = 8.dp),
                    color = red500,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            Spacer(Modifier.height(8.dp))

            // Balance
            GlassCard(Modifier.fillMaxWidth(), 20.dp, true) {
                Text("Your balance", color = textMuted, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(4.dp))
                Text(
                    balance?.let { "${formatCredits(it.balance)} credits" } ?: "—",
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall,
                )
                val config = creditConfig
                val current = balance
                if (config != null && current != null) {
                    // Worked example: a balance of 259.5 at 10 credits per minute gives 25.95,
                    // truncated to 25. A rate of 0 or less counts as 1, so the divisor is never
                    // zero.
                    val minutes = (current.balance / config.creditsPerMinute.coerceAtLeast(1)).toInt()
                    Text("About $minutes minutes of calls", color = textMuted, style = MaterialTheme.typography.bodySmall)
                }
            }

            Spacer(Modifier.height(20.dp))

            Text(
                "Choose a package",
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )

            Spacer(Modifier.height(6.dp))

            packages.forEach { pack ->
                GlassCard(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp)
                        .clickable { chosen = pack },
                    16.dp,
                    pack == selected,
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    "${pack.credits} credits",
                                    color = Color.White,
                                    fontWeight = FontWeight.SemiBold,
                                    style = MaterialTheme.typography.bodyLarge,
                                )
                                pack.badge?.let {
                                    Spacer(Modifier.width(8.dp))
                                    Text(
                                        it,
                                        modifier = Modifier
                                            .clip(RoundedCornerShape(8.dp))
                                            .background(if (pack.isPopular) purple500 else indigo500)
                                            .padding(horizontal = 8.dp, vertical = 2.dp),
                                        color = Color.White,
                                        style = MaterialTheme.typography.labelSmall,
                                    )
                                }
                            }
                            Text(pack.creditsLabel, color = textMuted, style = MaterialTheme.typography.bodySmall)
                        }
                        Text(
                            pack.price,
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium,
                        )
                    }
                }
            }

            Spacer(Modifier.height(16.dp))

            // While eligibility is unknown or denied, say why and keep the button disabled.
            val currentEligibility = eligibility
            if (!canBuy) {
                Text(
                    when {
                        // A denial may come without a reason, so a generic sentence stands in for
                        // it.
                        currentEligibility == null -> "Checking whether this account can buy credits…"
                        else -> currentEligibility.reason ?: "This account can't buy credits right now."
                    },
                    modifier = Modifier.padding(bottom = 12.dp),
                    color = textMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // Rebuilt on every recomposition, so it always carries the current selection.
            val purchase = PurchaseCreditsAction(selected, scope, busy, error, context)
            GradientButton(
                text = selected?.let { "Buy ${it.credits} credits" } ?: "Buy credits",
                // The entitlement is checked again at the moment of the tap.
                onClick = { if (Entitlements.canBuyCredits) purchase() },
                modifier = Modifier.fillMaxWidth(),
                enabled = canBuy && !busy.value && selected != null,
            )

            Spacer(Modifier.height(12.dp))
            Text(
                "You'll finish the payment with PayPal. Credits are prepaid, one-time and non-refundable.",
                color = textMuted,
                style = MaterialTheme.typography.labelSmall,
            )

            Spacer(Modifier.height(24.dp))
        }
    }
}

/** Four sizes built on the minimum purchase (at least 100 credits); the 2.5× one is marked popular. */
private fun creditPackages(config: CreditConfig): List<CreditPackage> {
    // Worked example: minPurchaseCredits 80 gives a base of 100 and packages of 100, 250, 500 and
    // 1000 credits; a minimum of 150 gives 375 for the 2.5 factor.
    val base = max(config.minPurchaseCredits, 100)
    val perMinute = config.creditsPerMinute.coerceAtLeast(1)
    return listOf(1.0, 2.5, 5.0, 10.0).mapIndexed { index, factor ->
        val credits = (base * factor).roundToInt()
        val popular = index == 1
        CreditPackage(
            credits = credits,
            price = String.format(Locale.US, "$%.2f", credits * config.pricePerCredit),
            creditsLabel = "$credits credits · ${credits / perMinute} min",
            badge = if (popular) "Popular" else null,
            isPopular = popular,
        )
    }
}

/** Whole balances show without decimals, others with two. */
private fun formatCredits(value: Double): String =
    if (value % 1.0 == 0.0) value.toLong().toString() else String.format(Locale.US, "%.2f", value)
