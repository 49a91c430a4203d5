/*
 * Registers this device's Firebase Cloud Messaging token with the backend through Repository, and
 * sets up the app's notification channels. A shared registered flag records a successful
 * registration, so later non-forced register calls return at once. forget clears the flag so the
 * next call registers again. registerInBackground runs on a private IO scope and calls
 * Repository.establishSession before a forced registration. createChannels is separate and needs
 * only a Context.
 */
package com.lanmetec.app.data

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/** FCM token registration + notification-channel setup. */
object Push {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later background
     * registrations can still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val registered = AtomicBoolean(false)

    /** Fetch the FCM token and register it with the backend. Idempotent. */
    suspend fun register(force: Boolean = false): Result<Unit> = runCatching {
        // Skipping still yields a successful Result.
        if (!force && registered.get()) return@runCatching
        val token = FirebaseMessaging.getInstance().token.await()
        // getOrThrow turns a failed backend call into this function's failed Result, so the flag
        // below stays false.
        Repository.registerDevice(token).getOrThrow()
        // Set only after both the token fetch and the backend call succeed.
        registered.set(true)
    }

    /** Kick off registration in the background (safe to call repeatedly). */
    fun registerInBackground() {
        // force = true sends the token again even when the flag is already set.
        scope.launch { Repository.establishSession(); register(force = true) }
    }

    fun forget() { registered.set(false) }

    /** High-importance notification channels with vibration. */
    fun createChannels(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Each Triple is a channel id, its visible name and its description, destructured below.
        listOf(
            Triple("call_recordings", "Answered calls", "A summary each time your receptionist answers a call"),
            Triple("payments", "Payments", "Receipts and renewals"),
            Triple("alerts", "Low balance", "When your minutes are running out"),
            Triple("general", "General", "Everything else"),
        ).forEach { (id, name, description) ->
            val channel = NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH).apply {
                this.description = description
                enableVibration(true)
            }
            manager.createNotificationChannel(channel)
        }
    }
}
