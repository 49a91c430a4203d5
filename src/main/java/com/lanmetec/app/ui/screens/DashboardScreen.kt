/*
 * Builds the signed-in user's home screen from three sources: the Firebase user for the greeting
 * and avatar, the entitlement check for the credit eligibility card, and the repository's call
 * list for the counters and recent-call cards. One launched effect fills several pieces of Compose
 * state: the eligibility, the two counter strings, the recent-call list and a loading flag. The
 * layout reads that state, so each section redraws when its value arrives. Until then, the
 * counters show a dash, the eligibility card shows its neutral text and the activity section shows
 * a spinner. The eligibility state object is shared with DashboardCreditsContent.
 */
package com.lanmetec.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.lanmetec.app.data.Call
import com.lanmetec.app.data.CreditEligibility
import com.lanmetec.app.data.Entitlements
import com.lanmetec.app.data.Repository
import com.lanmetec.app.ui.components.BottomNavBar
import com.lanmetec.app.ui.components.GlassCard
import com.lanmetec.app.ui.components.GradientButton
import com.lanmetec.app.navigation.Screen
import com.lanmetec.app.ui.theme.Border
import com.lanmetec.app.ui.theme.glassBg
import com.lanmetec.app.ui.theme.darkSlate900
import com.lanmetec.app.ui.theme.indigo500
import com.lanmetec.app.ui.theme.textMuted
import com.google.firebase.auth.FirebaseAuth
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneId

/**
 * Home screen with the user greeting, credit eligibility card, call stats
 * and the three most recent calls.
 */
@Composable
fun DashboardScreen(onNavigate: (String) -> Unit, onNotificationsClick: () -> Unit) {
    // Read on every recomposition, not remembered, and may be null when no one is signed in; every
    // use below falls back to a default for that case.
    val user = FirebaseAuth.getInstance().currentUser
    // A null counter means "not loaded". The stat cards show "—" for it, so a failed call request
    // leaves the dash in place rather than showing zero.
    var totalCalls by remember { mutableStateOf<String?>(null) }
    var callsThisMonth by remember { mutableStateOf<String?>(null) }
    var recentCalls by remember { mutableStateOf<List<Call>>(emptyList()) }
    // The MutableState object itself is kept, not just its value, so the same holder can be passed
    // to DashboardCreditsContent in the plan card. The delegated var below reads and writes that
    // same holder.
    val eligibilityState = remember { mutableStateOf<CreditEligibility?>(null) }
    var eligibility by eligibilityState
    // Starts true so the first frame shows the spinner instead of the "No recent calls" card while
    // the list is still empty.
    var loadingCalls by remember { mutableStateOf(true) }

    // Keyed on Unit, so the block runs once when the screen enters composition, not on each
    // recomposition. The session step comes first, then the entitlement refresh, then the call
    // list.
    LaunchedEffect(Unit) {
        Repository.establishSession()
        // Only a successful result replaces the eligibility. On failure it stays null, and the
        // card shows its "confirmed when you purchase a plan" text.
        Entitlements.refresh().onSuccess { eligibility = it }
        // On failure none of the three call values change, so both counters keep "—" and the
        // activity section falls through to the empty card once loading ends.
        Repository.getCalls().onSuccess { response ->
            totalCalls = response.calls.size.toString()
            // The first day of the current month as a local date in the system zone. Each call's
            // start instant is converted to a local date in that same zone before comparing.
            // Example: in a UTC+2 zone, a call at 23:30 UTC on the last day of the previous month
            // is 01:30 on day 1 locally, so it counts.
            val startOfMonth = YearMonth.now().atDay(1)
            // Calls with an unparseable start time are not counted
            callsThisMonth = response.calls.count { call ->
                runCatching {
                    // Instant.parse accepts only ISO-8601 instants with a zone designator, such as
                    // a trailing Z. Anything else throws, and runCatching turns the throw into
                    // false.
                    Instant.parse(call.startedAt).atZone(ZoneId.systemDefault()).toLocalDate() >= startOfMonth
                }.getOrDefault(false)
            }.toString()
            // Takes the first three entries in the order the response lists them, or fewer if the
            // list is shorter. Nothing here sorts by time.
            recentCalls = response.calls.take(3)
        }
        // Runs after the call request whether it succeeded or not, so the spinner gives way to
        // either the call cards or the empty card.
        loadingCalls = false
    }

    // Keeps the text before the first space of the Firebase display name. For example, "first
    // last" becomes "first". With no user or no display name it falls back to "User".
    val displayName = user?.displayName?.split(" ")?.firstOrNull() ?: "User"
    // The avatar shows this initial only when the user has no photo URL. In the fallback case it
    // is the "U" of "User".
    val firstLetter = displayName.firstOrNull()?.toString() ?: "U"

    // The padding the Scaffold supplies is applied to the scrolling column so the last items are
    // not hidden behind the bottom navigation bar.
    Scaffold(
        bottomBar = { BottomNavBar(Screen.Dashboard.route, onNavigate) },
        containerColor = darkSlate900
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
        ) {
            // Header
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The circle clip comes before the background, so both the indigo fill and a
                    // loaded photo are drawn as a circle.
                    Box(
                        modifier = Modifier
                            .size(48.dp)
                            .clip(CircleShape)
                            .background(indigo500),
                        contentAlignment = Alignment.Center
                    ) {
                        val photoUrl = user?.photoUrl?.toString()
                        // A photo URL takes precedence. The letter avatar is used only when the
                        // user is null or has no photo URL.
                        if (photoUrl != null) {
                            AsyncImage(
                                model = photoUrl,
                                contentDescription = "Profile",
                                contentScale = ContentScale.Crop,
                                modifier = Modifier.fillMaxSize()
                            )
                        } else {
                            Text(firstLetter, color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                        }
                    }
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text("Hello, $displayName", color = Color.White, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                        Text("Welcome back!", color = textMuted, style = MaterialTheme.typography.bodySmall)
                    }
                }
                // The click is handed to the caller's callback. This screen does no navigation of
                // its own for notifications.
                IconButton(onClick = onNotificationsClick) {
                    NotificationIcon()
                }
            }

            Spacer(Modifier.height(8.dp))

            // Credit eligibility
            val currentEligibility = eligibility
            GlassCard(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp),
                20.dp,
                true
            ) {
                // A null (not yet loaded or failed) eligibility is styled the same as not allowed:
                // muted badge background and muted "$".
                val eligible = currentEligibility?.allowed == true
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .background(if (eligible) indigo500.copy(alpha = 0.35f) else glassBg)
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("$", color = if (eligible) Color.White else textMuted, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                    }
                    Spacer(Modifier.width(10.dp))
                    Text("Credit eligibility", color = Color.White, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                }
                Spacer(Modifier.height(8.dp))
                // The branch reads the local copy currentEligibility instead of the delegated
                // property, so the null check smart-casts and allowed can be read directly in the
                // second branch.
                if (currentEligibility == null) {
                    Text("Eligibility is confirmed when you purchase a plan at our website.", color = textMuted, style = MaterialTheme.typography.bodySmall)
                } else if (currentEligibility.allowed) {
                    Text("You're plan-eligible for plugin credits. Credits are never required to use the app.", color = textMuted, style = MaterialTheme.typography.bodySmall)
                } else {
                    Text("A paid plan is required for plugin credits. Plugins remain free to use.", color = textMuted, style = MaterialTheme.typography.bodySmall)
                }
                Spacer(Modifier.height(12.dp))
                // Each button has weight 1f, so the two share the row's width equally.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Both buttons open the Credits screen.
                    GradientButton(
                        text = "Get Credits",
                        onClick = { onNavigate(Screen.Credits.route) },
                        modifier = Modifier.weight(1f),
                        height = 40
                    )
                    OutlinedButton(
                        onClick = { onNavigate(Screen.Credits.route) },
                        modifier = Modifier.weight(1f).height(40.dp),
                        shape = RoundedCornerShape(12.dp),
                        border = androidx.compose.foundation.BorderStroke(1.dp, Border),
                        colors = androidx.compose.material3.ButtonDefaults.outlinedButtonColors(contentColor = textMuted)
                    ) { Text("My Credits", style = MaterialTheme.typography.labelSmall) }
                }
                Spacer(Modifier.height(12.dp))
                // The terms text is shown in all three eligibility cases.
                Text(
                    "Credits are prepaid, one-time and non-refundable. Voice credits use once a receptionist is set up; messaging uses once a number is set up. Already have a credit code? You can redeem it from the website.",
                    color = textMuted,
                    style = MaterialTheme.typography.labelSmall
                )
            }

            Spacer(Modifier.height(12.dp))

            // Plan minutes
            GlassCard(Modifier.fillMaxWidth().padding(horizontal = 20.dp), 0.dp) {
                // The component receives the same state holder the launched effect writes, so it
                // sees the loaded eligibility without a second request here.
                Box { DashboardCreditsContent(eligibilityState, onNavigate) }
            }

            Spacer(Modifier.height(20.dp))

            // Stats row
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Both stat cards use weight 1f inside a row spaced by 12.dp, so they always split
                // the width evenly.
                GlassCard(Modifier.weight(1f), 16.dp) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            modifier = Modifier
                                .size(36.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(indigo500.copy(alpha = 0.2f)),
                            contentAlignment = Alignment.Center
                        ) { PhoneIcon(modifier = Modifier.size(18.dp)) }
                        Spacer(Modifier.width(10.dp))
                        Column {
                            // The total is the size of the whole returned call list, not only the
                            // three recent calls shown below.
                            Text(totalCalls ?: "—", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                            Text("Total Calls", color = textMuted, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
                GlassCard(Modifier.weight(1f), 16.dp) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            modifier = Modifier
                                .size(36.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(indigo500.copy(alpha = 0.2f)),
                            contentAlignment = Alignment.Center
                        ) { ClockIcon(modifier = Modifier.size(18.dp)) }
                        Spacer(Modifier.width(10.dp))
                        Column {
                            // Shows the month-to-date count computed in the effect, or "—" until
                            // it is set.
                            Text(callsThisMonth ?: "—", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                            Text("This Month", color = textMuted, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }

            Spacer(Modifier.height(24.dp))

            // Recent Activity
            Text(
                "Recent Activity",
                modifier = Modifier.padding(horizontal = 20.dp),
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium
            )

            Spacer(Modifier.height(12.dp))

            // The loading check comes first. While the request is pending, recentCalls is still
            // empty, and checking emptiness first would flash the "No recent calls" card.
            when {
                loadingCalls -> {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(32.dp),
                        contentAlignment = Alignment.Center
                    ) { CircularProgressIndicator(color = indigo500) }
                }
                // Reached after loading when the list is empty, either because there are no calls
                // or because the request failed; the two cases look the same.
                recentCalls.isEmpty() -> {
                    GlassCard(
                        Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                        12.dp
                    ) {
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text("No recent calls", color = Color.White, fontWeight = FontWeight.SemiBold)
                            Spacer(Modifier.height(4.dp))
                            Text("Your call history will appear here", color = textMuted, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                else -> {
                    recentCalls.forEach { call ->
                        val openCallHistory = remember(onNavigate) {
                            { onNavigate(Screen.Recordings.route) }
                        }
                        // The whole card opens the call recordings screen, not a screen for
                        // this call. The remembered lambda is keyed on onNavigate, so it stays the
                        // same across recompositions until the callback changes.
                        GlassCard(
                            Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 20.dp, vertical = 6.dp)
                                .clickable(onClick = openCallHistory),
                            12.dp
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Box(
                                    modifier = Modifier
                                        .size(40.dp)
                                        .clip(CircleShape)
                                        .background(glassBg),
                                    contentAlignment = Alignment.Center
                                ) {
                                    PhoneIcon(modifier = Modifier.size(20.dp))
                                }
                                Spacer(Modifier.width(12.dp))
                                Column(modifier = Modifier.weight(1f)) {
                                    // The call's zero-based receptionist copy index is passed as
                                    // one-based. For example, index 0 becomes 1 and null stays
                                    // null.
                                    Text(
                                        formatCallerName(
                                            fromName = call.customer?.name,
                                            from = call.callerNumber,
                                            receptionistCopyNumber = call.receptionistCopyIndex?.let { it + 1 }
                                        ),
                                        color = Color.White,
                                        fontWeight = FontWeight.Medium,
                                        style = MaterialTheme.typography.bodyMedium,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                    // Null parts are dropped before joining. A receptionist name
                                    // "Front desk" with type "inbound" gives "Front desk ·
                                    // Inbound". With only one part there is no separator, and with
                                    // neither the label is empty.
                                    val callLabel = listOfNotNull(call.receptionistName, call.type?.replaceFirstChar { it.uppercase() }).joinToString(" · ")
                                    Text(callLabel, color = textMuted, style = MaterialTheme.typography.labelSmall)
                                }
                                Column(horizontalAlignment = Alignment.End) {
                                    Text(
                                        call.durationLabel,
                                        color = Color.White,
                                        fontWeight = FontWeight.Medium,
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                    // Receives the raw startedAt string. Formatting, and any parse
                                    // failure, are left to friendlyTime.
                                    Text(
                                        friendlyTime(call.startedAt),
                                        color = textMuted,
                                        style = MaterialTheme.typography.labelSmall
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // Extra space after the last section so the final card does not sit flush against the
            // bottom of the scroll area.
            Spacer(Modifier.height(20.dp))
        }
    }
}
