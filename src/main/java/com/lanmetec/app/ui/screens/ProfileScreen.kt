/*
 * Shows the Firebase user's name and email, then two cards filled from the repository: the
 * business profile with its number provisioning, and the plan with assistant, number and payment
 * totals. One LaunchedEffect runs both loads in order the first time the screen enters
 * composition. Each result goes into its own state, and any failure sets the single shared error
 * shown above the cards. Until data arrives, each card draws its fallback text. Bottom navigation,
 * call alerts, support tickets and sign-out are all passed to the caller's lambdas.
 */
package com.lanmetec.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanmetec.app.data.ClientStats
import com.lanmetec.app.data.ProfileResponse
import com.lanmetec.app.data.Repository
import com.lanmetec.app.navigation.Screen
import com.lanmetec.app.ui.components.BottomNavBar
import com.lanmetec.app.ui.components.appBarColors
import com.lanmetec.app.ui.components.GlassCard
import com.lanmetec.app.ui.theme.darkSlate900
import com.lanmetec.app.ui.theme.emerald500
import com.lanmetec.app.ui.theme.indigo500
import com.lanmetec.app.ui.theme.purple500
import com.lanmetec.app.ui.theme.red500
import com.lanmetec.app.ui.theme.textMuted
import com.lanmetec.app.ui.theme.textSecondary
import com.google.firebase.auth.FirebaseAuth

/**
 * The signed-in user, the business profile and plan, links to call alerts and support tickets,
 * and sign-out.
 */
@Composable
fun ProfileScreen(
    onNavigate: (String) -> Unit,
    onOpenNotifications: () -> Unit,
    onOpenSupportTickets: () -> Unit,
    onSignOut: () -> Unit,
) {
    // currentUser is read on each recomposition and is not observed, so the header follows the
    // user only when something else recomposes the screen.
    val user = FirebaseAuth.getInstance().currentUser
    var profile by remember { mutableStateOf<ProfileResponse?>(null) }
    var stats by remember { mutableStateOf<ClientStats?>(null) }
    // Both loads share this one slot, so if both fail the plan message replaces the profile
    // message.
    var error by remember { mutableStateOf<String?>(null) }

    // The session was already set up on the Dashboard. A failed load leaves its card empty and
    // shows the message.
    LaunchedEffect(Unit) {
        // Both calls run in order in the same coroutine, and the stats request is made whatever
        // the profile call returned.
        Repository.getBusinessProfile()
            .onSuccess { profile = it }
            .onFailure { error = it.message ?: "Could not load your business profile" }
        Repository.getClientStats()
            .onSuccess { stats = it }
            .onFailure { error = it.message ?: "Could not load your plan" }
    }

    // A null displayName falls back to the email and then to "User". An empty displayName is
    // non-null, so it is kept as the name.
    val name = user?.displayName ?: user?.email ?: "User"

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Profile") },
                colors = appBarColors(),
            )
        },
        bottomBar = { BottomNavBar(Screen.Profile.route, onNavigate) },
        containerColor = darkSlate900,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
        ) {
            // Signed-in user
            Row(
                modifier = Modifier.padding(vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .background(indigo500),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        name.firstOrNull()?.uppercase() ?: "U",
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(name, color = Color.White, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                    // The email line appears only when the user has one, so if the name came from
                    // the email it is shown twice.
                    user?.email?.let {
                        Text(it, color = textMuted, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }

            // One message covers both cards. The cards still draw their fallbacks underneath it.
            error?.let {
                Text(
                    text = it,
                    modifier = Modifier.padding(bottom = 12.dp),
                    color = red500,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            // Business
            val business = profile?.profile
            // Both values come from the same response, so provisioning details still show when the
            // business profile itself is null.
            val provisioning = profile?.provisioning
            GlassCard(Modifier.fillMaxWidth()) {
                CardTitle("Business")
                if (business == null) {
                    Text("No business profile yet", color = textMuted, style = MaterialTheme.typography.bodySmall)
                } else {
                    Text(business.businessName ?: "Unnamed business", color = Color.White, fontWeight = FontWeight.Medium)
                    business.industry?.let { Text(it, color = textMuted, style = MaterialTheme.typography.bodySmall) }
                    // Null and blank parts are dropped before joining. City "Austin" with a blank
                    // state gives "Austin" with no trailing comma, and if both are missing the
                    // line is hidden.
                    val place = listOfNotNull(business.city, business.state).filter { it.isNotBlank() }.joinToString(", ")
                    if (place.isNotEmpty()) Text(place, color = textMuted, style = MaterialTheme.typography.bodySmall)
                }
                provisioning?.let { p ->
                    Spacer(Modifier.height(8.dp))
                    // Only the first letter is raised, so "pending" shows as "Pending".
                    p.status?.let { Detail("Number status", it.replaceFirstChar { c -> c.uppercase() }) }
                    p.phoneNumber?.let { Detail("Phone number", it) }
                    // A provisioning error is shown in red inside the card, separate from the
                    // screen-level error.
                    p.error?.let { Text(it, color = red500, style = MaterialTheme.typography.bodySmall) }
                }
            }

            Spacer(Modifier.height(12.dp))

            // Plan
            val currentStats = stats
            // stats is a delegated var and cannot be smart cast, which is why the local copy
            // currentStats is used for the null check further down.
            GlassCard(Modifier.fillMaxWidth()) {
                CardTitle("Plan")
                // With stats null, every line falls back: "No plan", no price, "No assistant yet",
                // no phone number and no payments row.
                Text(currentStats?.currentPlan?.name ?: "No plan", color = Color.White, fontWeight = FontWeight.Medium)
                currentStats?.currentPlan?.price?.let { Text(it, color = textMuted, style = MaterialTheme.typography.bodySmall) }
                Spacer(Modifier.height(8.dp))
                Detail("Assistant", currentStats?.assistantName ?: "No assistant yet")
                currentStats?.phoneNumber?.let { Detail("Phone number", it) }
                if (currentStats != null) {
                    // For example, 3 payments with totalSpent 120 give "3 · 120 spent"; a null
                    // totalSpent shows only the count.
                    Detail("Payments", "${currentStats.totalPayments}" + (currentStats.totalSpent?.let { " · $it spent" } ?: ""))
                }
            }

            Spacer(Modifier.height(12.dp))

            // Both rows only call the lambdas they are given. Each lambda is the caller's hook for
            // opening the alerts screen or the tickets screen.
            LinkRow(Icons.Default.Notifications, purple500, "Call alerts", onOpenNotifications)
            Spacer(Modifier.height(8.dp))
            LinkRow(Icons.Default.SupportAgent, emerald500, "Support tickets", onOpenSupportTickets)

            Spacer(Modifier.height(20.dp))

            // The screen does not sign out on its own; this button only calls onSignOut.
            OutlinedButton(
                onClick = onSignOut,
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(12.dp),
                border = BorderStroke(1.dp, red500.copy(alpha = 0.5f)),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = red500),
            ) { Text("Sign out", color = red500) }

            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Emits a heading and an 8 dp spacer as two separate children into the caller's layout, so the gap
 * falls between the title and the card's next line.
 */
@Composable
private fun CardTitle(text: String) {
    Text(text, color = Color.White, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
    Spacer(Modifier.height(8.dp))
}

/** A label on the left and its value on the right. */
@Composable
private fun Detail(label: String, value: String) {
    // weight(1f) gives the label all leftover width, which pushes the value against the right
    // edge.
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text(label, modifier = Modifier.weight(1f), color = textMuted, style = MaterialTheme.typography.bodySmall)
        Text(value, color = textSecondary, style = MaterialTheme.typography.bodySmall)
    }
}

/** A tappable card with a tinted icon, a title and a chevron. */
@Composable
private fun LinkRow(icon: ImageVector, tint: Color, title: String, onClick: () -> Unit) {
    // clickable is on the card's modifier, so the whole card is the touch target.
    GlassCard(Modifier.fillMaxWidth().clickable(onClick = onClick), 14.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon sits on a circle of its own tint at 20% alpha, so each link has a matching
            // pale background.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(tint.copy(alpha = 0.2f)),
                contentAlignment = Alignment.Center,
            ) { Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = tint) }
            Spacer(Modifier.width(12.dp))
            Text(title, modifier = Modifier.weight(1f), color = Color.White, fontWeight = FontWeight.Medium)
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = textMuted)
        }
    }
}
