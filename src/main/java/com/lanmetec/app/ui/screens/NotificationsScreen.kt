/*
 * Shows the three channels that carry call summaries (phone alerts, email and Telegram) and keeps
 * their status in step with the server and with Android's notification permission.
 * NotificationsScreen keeps every piece of state in remembered MutableState holders. It passes the
 * holders themselves to refresh, PushSection and NotificationsTelegramSection so those helpers can
 * write results back into the screen. On first composition it calls Repository.establishSession
 * and then refresh, showing a spinner until both finish. On every resume it re-reads the
 * permission and refreshes again. ChannelCard draws each channel as a card with an icon, a title,
 * an optional status badge, a subtitle and optional extra content.
 */
package com.lanmetec.app.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.lanmetec.app.data.Repository
import com.lanmetec.app.ui.components.GlassCard
import com.lanmetec.app.ui.components.appBarColors
import com.lanmetec.app.ui.theme.darkSlate900
import com.lanmetec.app.ui.theme.emerald500
import com.lanmetec.app.ui.theme.indigo500
import com.lanmetec.app.ui.theme.purple500
import com.lanmetec.app.ui.theme.red500
import com.lanmetec.app.ui.theme.textMuted
import com.lanmetec.app.ui.theme.textSecondary
import com.lanmetec.app.ui.theme.yellow500
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.launch

/**
 * Shows where call summaries are delivered: alerts on this phone, email (always on)
 * and, when available, Telegram.
 */
@Composable
fun NotificationsScreen(
    onBackClick: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read on each recomposition from the signed-in Firebase user. It is null when nobody is
    // signed in or the account has no email, and the Email card then falls back to generic text.
    val ownerEmail = FirebaseAuth.getInstance().currentUser?.email

    var loading by remember { mutableStateOf(true) }
    // Most states exist twice: the holder, which is handed to helpers that write to it, and a
    // delegated read, which the UI uses so that composition recomposes when the value changes.
    val telegramAvailableState = remember { mutableStateOf(false) }
    val telegramAvailable by telegramAvailableState
    val telegramLinkedState = remember { mutableStateOf(false) }
    val telegramLinked by telegramLinkedState
    // Shared by the push and Telegram sections, so it is passed only as a holder; this composable
    // never reads it.
    val busy = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState
    val pushDevicesState = remember { mutableStateOf(0) }
    val pushDevices by pushDevicesState
    val noticeState = remember { mutableStateOf<String?>(null) }
    var notice by noticeState

    // Before Android 13 (TIRAMISU), POST_NOTIFICATIONS is not a runtime permission, so the check
    // short-circuits to true. On newer versions it reflects the actual grant.
    fun hasOsPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED

    // The initial value is computed once because of remember. Later changes come only from the
    // launcher result and the ON_RESUME observer.
    val osAllowedState = remember { mutableStateOf(hasOsPermission(context)) }
    var osAllowed by osAllowedState

    // On a grant, osAllowed flips to true and askForPermission runs in the screen's scope with the
    // channel holders. On a denial, a notice explains where to re-enable notifications.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        osAllowed = granted
        if (granted) {
            // Permission granted: register this phone for push, then re-read the channel status.
            scope.launch { askForPermission(telegramAvailableState, telegramLinkedState, pushDevicesState, errorState) }
        } else {
            notice = "Notifications are blocked for this app. You can turn them back on in Android Settings → Apps → 247 Reception → Notifications."
        }
    }

    // Keyed on Unit, so it runs once each time the screen enters composition. Because the
    // coroutine is sequential, refresh starts only after establishSession returns. loading is
    // cleared once refresh returns, whether the read succeeded or stored an error.
    LaunchedEffect(Unit) {
        Repository.establishSession()
        refresh(telegramAvailableState, telegramLinkedState, pushDevicesState, errorState)
        loading = false
    }

    // Re-check the OS permission and the channel status whenever the screen resumes.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on lifecycleOwner: if the owner changes, onDispose removes the old observer and a new
    // one is added. A newly added observer is brought up to the lifecycle's current state, so an
    // already resumed screen gets ON_RESUME straight away.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event: Lifecycle.Event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // The user may have changed the permission in system settings while away.
                // Re-reading it here lets the "This phone" card reflect that change when they
                // return.
                osAllowed = hasOsPermission(context)
                scope.launch { refresh(telegramAvailableState, telegramLinkedState, pushDevicesState, errorState) }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Notifications") },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Back")
                    }
                },
                colors = appBarColors(),
            )
        },
        containerColor = darkSlate900,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
        ) {
            Text(
                text = "Every call your receptionist answers is summarised and sent to you — who rang, what they wanted, and anything they asked you to follow up on.",
                modifier = Modifier.padding(vertical = 12.dp),
                color = textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )

            // return@Column leaves the Column's content early, so the error, the notice and every
            // card stay hidden until the first load finishes.
            if (loading) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(48.dp),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator(color = indigo500) }
                return@Column
            }

            // Error and notice are independent and can both show at once, with the error above.
            error?.let {
                Text(
                    text = it,
                    modifier = Modifier.padding(bottom = 12.dp),
                    color = red500,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            notice?.let {
                Text(
                    text = it,
                    modifier = Modifier.padding(bottom = 12.dp),
                    color = yellow500,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // Alerts count as on only when Android allows notifications and the server reports at
            // least one registered device. For example, allowed with 3 devices gives "…and 3
            // devices in total"; allowed with 1 gives "as the call ends"; blocked with any count
            // gives the Android message; allowed with 0 gives the turn-on prompt.
            val alertsOn = osAllowed && pushDevices > 0
            ChannelCard(
                icon = Icons.Default.NotificationsActive,
                tint = purple500,
                title = "This phone",
                subtitle = when {
                    alertsOn && pushDevices > 1 ->
                        "Alerts arrive on this phone and $pushDevices devices in total"
                    alertsOn ->
                        "Alerts arrive on this phone as the call ends"
                    !osAllowed ->
                        "Android is blocking notifications for this app"
                    else ->
                        "Turn on alerts to hear about a call without opening the app"
                },
                status = if (alertsOn) "On" else null,
            ) {
                // alertsOn goes in as a plain value. Everything the section may change, including
                // busy, notice, error, the channel states and osAllowed, goes in as a holder
                // together with the permission launcher.
                PushSection(
                    alertsOn, busy, scope, noticeState, errorState,
                    telegramAvailableState, telegramLinkedState, pushDevicesState, permissionLauncher, osAllowedState,
                )
            }

            Spacer(Modifier.height(12.dp))

            // The Email card has a fixed status and no extra content, so the user cannot act on it
            // here.
            ChannelCard(
                icon = Icons.Default.Email,
                tint = indigo500,
                title = "Email",
                subtitle = ownerEmail ?: "The address on your account",
                status = "Always on",
            )

            Spacer(Modifier.height(12.dp))

            // Shown only when the server reports Telegram as available. If a refresh fails, this
            // keeps its last value, which starts as false, so the card stays hidden until a read
            // succeeds.
            if (telegramAvailable) {
                ChannelCard(
                    icon = Icons.Default.Send,
                    tint = emerald500,
                    title = "Telegram",
                    subtitle = if (telegramLinked) {
                        "Summaries arrive here the moment a call ends"
                    } else {
                        "Get summaries as a message instead of waiting for email"
                    },
                    status = if (telegramLinked) "Connected" else null,
                ) {
                    NotificationsTelegramSection(
                        telegramLinkedState, busy, scope, errorState, telegramAvailableState, pushDevicesState, context,
                    )
                }
            }

            Spacer(Modifier.height(32.dp))
        }
    }
}

/** Re-reads the channel status into the screen's states; a successful read clears any error. */
internal suspend fun refresh(
    telegramAvailable: MutableState<Boolean>,
    telegramLinked: MutableState<Boolean>,
    pushDevices: MutableState<Int>,
    error: MutableState<String?>,
) {
    // getNotificationStatus yields a Result. On success, all three channel states are replaced
    // together and any earlier error is cleared. On failure, they keep their previous values and
    // error takes the failure's message, or a fixed fallback when the message is null.
    Repository.getNotificationStatus()
        .onSuccess {
            telegramAvailable.value = it.telegramAvailable
            telegramLinked.value = it.telegramLinked
            pushDevices.value = it.pushDevices
            error.value = null
        }
        .onFailure { error.value = it.message ?: "Could not load your notification settings" }
}

/**
 * The header row uses SpaceBetween to keep the icon and title on the left and the status badge on
 * the right. The subtitle and any extra content stack underneath inside the same 16dp padding. A
 * null status hides the badge entirely.
 */
@Composable
private fun ChannelCard(
    icon: ImageVector,
    tint: Color,
    title: String,
    subtitle: String,
    status: String?,
    extra: (@Composable () -> Unit)? = null,
) {
    GlassCard(Modifier.fillMaxWidth(), 14.dp) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The clip comes before background so the 20%-alpha tint fills a circle rather
                    // than a square.
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .clip(CircleShape)
                            .background(tint.copy(alpha = 0.2f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = icon,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = tint,
                        )
                    }
                    Spacer(Modifier.width(12.dp))
                    Text(
                        text = title,
                        color = Color.White,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
                // Every badge shows a green check, whatever the status text says, so only pass a
                // status when the channel is active.
                status?.let {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            imageVector = Icons.Default.CheckCircle,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = emerald500,
                        )
                        Spacer(Modifier.width(4.dp))
                        Text(
                            text = it,
                            color = emerald500,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            Text(
                text = subtitle,
                color = textMuted,
                style = MaterialTheme.typography.bodySmall,
            )
            // The extra content is invoked last, directly under the subtitle with no added
            // spacing, so any sections it draws supply their own top padding.
            extra?.invoke()
        }
    }
}
