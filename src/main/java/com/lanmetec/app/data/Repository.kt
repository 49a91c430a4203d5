/*
 * Puts the server's tRPC procedures and one plain HTTP sign-in endpoint behind suspend functions.
 * Each of these returns a Result, so network, HTTP and JSON-shape errors arrive as failures
 * instead of being thrown. Sign-in calls establishSession once Firebase Auth has a current user.
 * It trades the Firebase ID token for a server session and then registers push. signOut tears down
 * Firebase, the API session, entitlements and push together. Query and mutation results come from
 * TrpcClient as JSON elements, which one shared Gson maps onto response classes, and two helpers
 * build URLs from returned data without any network call.
 */
package com.lanmetec.app.data

import com.google.firebase.auth.FirebaseAuth
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Thin data layer over tRPC.
 */
object Repository {
    /**
     * Shared by every response parse and by the sign-in request body.
     */
    private val gson = Gson()

    /**
     * Exchanges the local Firebase session (already created by Firebase Auth) for a
     * server session via POST /api/auth/firebase.
     * Threads optional firstName/lastName from Firebase displayName to provision new accounts.
     */
    suspend fun establishSession(): Result<Unit> = runCatching {
        // Runs on the IO dispatcher because execute() below blocks the calling thread until the
        // response arrives.
        withContext(Dispatchers.IO) {
            val user = FirebaseAuth.getInstance().currentUser
                ?: throw IllegalStateException("Not signed in")
            // Passing false lets Firebase hand back a cached token while it is still valid, and
            // await suspends until the Task completes. A missing user or token ends the call
            // before any request is built.
            val idToken = user.getIdToken(false).await().token
                ?: throw IllegalStateException("Firebase returned no ID token")

            // Derive first/last name from Firebase displayName for account provisioning
            val displayName = user.displayName
            // For example, "Ada Lovelace King" gives firstName "Ada" and lastName "Lovelace King".
            // "Ada" alone gives firstName "Ada" and lastName null, because substringAfter falls
            // back to "" and takeIf turns blank into null. A null displayName leaves both null.
            val firstName = displayName?.substringBefore(' ')
            val lastName = displayName?.substringAfter(' ', "")?.takeIf { it.isNotBlank() }

            val json = gson.toJson(mapOf("idToken" to idToken, "firstName" to firstName, "lastName" to lastName))
            val request = Request.Builder()
                .url("${ApiClient.BASE_URL}/api/auth/firebase")
                .post(json.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            // Only the status code matters here and the body is never read, while use closes the
            // response on every path. A non-2xx status throws before Push.register(), so push is
            // registered only after the server accepts the token.
            ApiClient.okHttp.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw TrpcClient.TrpcException(
                        "Sign-in failed (${response.code})",
                        response.code
                    )
                }
            }
            // Signed in on the server — register this device for push.
            Push.register()
        }
    }

    /**
     * This is not suspend and has no Result wrapper. An exception from any of these four calls
     * therefore reaches the caller and skips the calls after it.
     */
    fun signOut() {
        FirebaseAuth.getInstance().signOut()
        ApiClient.clearSession()
        Entitlements.clear()
        Push.forget()
    }

    /**
     * Same pattern as the getters below. Gson maps the returned element onto the class, and a
     * parse error becomes a failed Result.
     */
    suspend fun getCalls(): Result<CallsResponse> = runCatching {
        TrpcClient.query("ai.getCalls").let { gson.fromJson(it, CallsResponse::class.java) }
    }

    /** Public system settings. */
    suspend fun getPublicConfig(): Result<PublicConfig> = runCatching {
        TrpcClient.query("system.publicConfig").let { gson.fromJson(it, PublicConfig::class.java) }
    }

    suspend fun getCreditBalance(): Result<CreditBalance> = runCatching {
        TrpcClient.query("credits.getBalance").let { gson.fromJson(it, CreditBalance::class.java) }
    }

    suspend fun getPurchaseEligibility(): Result<CreditEligibility> = runCatching {
        TrpcClient.query("credits.getPurchaseEligibility")
            .let { gson.fromJson(it, CreditEligibility::class.java) }
    }

    suspend fun getClientStats(): Result<ClientStats> = runCatching {
        TrpcClient.query("dashboard.getClientStats")
            .let { gson.fromJson(it, ClientStats::class.java) }
    }

    suspend fun getBusinessProfile(): Result<ProfileResponse> = runCatching {
        TrpcClient.query("business.getProfile")
            .let { gson.fromJson(it, ProfileResponse::class.java) }
    }

    suspend fun getMyTickets(): Result<List<SupportTicket>> = runCatching {
        val element = TrpcClient.query("support.getMyTickets")
        // A TypeToken keeps the element type that List::class.java would lose to erasure, so each
        // item is built as a SupportTicket.
        gson.fromJson<List<SupportTicket>>(
            element,
            object : TypeToken<List<SupportTicket>>() {}.type
        )
    }

    // ── Notifications ────────────────────────────────────────────────────────

    suspend fun getNotificationStatus(): Result<NotificationStatus> = runCatching {
        TrpcClient.query("notifications.status")
            .let { gson.fromJson(it, NotificationStatus::class.java) }
    }

    suspend fun createTelegramLink(): Result<TelegramLink> = runCatching {
        TrpcClient.mutation("notifications.createTelegramLink")
            .let { gson.fromJson(it, TelegramLink::class.java) }
    }

    suspend fun disconnectTelegram(): Result<Unit> = runCatching {
        // The mutation's returned element is discarded, and this Unit gives the block the
        // Result<Unit> type.
        TrpcClient.mutation("notifications.disconnectTelegram")
        Unit
    }

    /** Registers this device's push token with the server. */
    suspend fun registerDevice(token: String): Result<Unit> = runCatching {
        // The platform is always sent as "android".
        TrpcClient.mutation(
            "notifications.registerDevice",
            mapOf("token" to token, "platform" to "android")
        )
        Unit
    }

    /** Disables push for this device on the server. */
    suspend fun disableDevicePush(): Result<Unit> = runCatching {
        TrpcClient.mutation("notifications.disableDevicePush")
        Unit
    }

    /** Asks the server to send a test push. */
    suspend fun sendTestPush(): Result<Unit> = runCatching {
        TrpcClient.mutation("notifications.sendTestPush")
        Unit
    }

    // ── Support tickets ──────────────────────────────────────────────────────

    suspend fun createTicket(
        subject: String,
        description: String,
        category: String,
        priority: String,
    ): Result<CreatedTicket> = runCatching {
        val input = mapOf(
            "subject" to subject,
            "description" to description,
            "category" to category,
            "priority" to priority,
        )
        val element = TrpcClient.mutation("support.createTicket", input)
        gson.fromJson(element, CreatedTicket::class.java)
    }

    // ── Credits ──────────────────────────────────────────────────────────────

    /**
     * Creates a PayPal order for [credits].
     */
    suspend fun purchaseCredits(credits: Int): Result<CreditOrder> = runCatching {
        // The credit count goes under the key "amount", and the payment method is fixed to
        // "paypal".
        val element = TrpcClient.mutation(
            "credits.purchaseCredits",
            mapOf("amount" to credits, "paymentMethod" to "paypal")
        )
        gson.fromJson(element, CreditOrder::class.java)
    }

    /**
     * The PayPal hosted checkout page for an order.
     */
    fun paypalApprovalUrl(order: CreditOrder): String =
        "https://www.paypal.com/checkoutnow?token=" + order.orderId

    // ── Call intelligence ────────────────────────────────────────────────────

    /** Runs the server's AI call analysis on a call that has a transcript. */
    suspend fun analyzeCall(call: Call): Result<CallAnalysis> = runCatching {
        // Throwing before the mutation means a call without a transcript fails locally and never
        // reaches the server.
        val transcript = call.transcript
            ?: throw IllegalArgumentException("That call has no transcript to analyse")
        // customerNumber is null when the call has no customer.
        val element = TrpcClient.mutation(
            "ai.analyzeCall",
            mapOf(
                "callId" to call.id,
                "transcript" to transcript,
                "customerNumber" to call.customer?.number,
                "endedReason" to call.endedReason,
                "duration" to call.durationSeconds,
            )
        )
        gson.fromJson(element, CallAnalysis::class.java)
    }

    /**
     * Fully-qualified recording URL. Relative paths are resolved against the API origin.
     */
    fun recordingUrl(call: Call): String? {
        val path = call.recordingUrl ?: return null
        // Any value starting with "http", https included, is returned unchanged. Otherwise it is
        // appended with no separator, so "/rec/a.mp3" becomes BASE_URL followed by "/rec/a.mp3".
        return if (path.startsWith("http")) path else "${ApiClient.BASE_URL}$path"
    }
}
