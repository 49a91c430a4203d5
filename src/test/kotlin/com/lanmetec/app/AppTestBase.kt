/*
 * Base for Robolectric UI tests that run MainActivity against a local MockWebServer. Before each
 * test it signs out and installs a dispatcher. It then binds the server to the host and port taken
 * from the lanmetec.baseUrl system property. The dispatcher records every request in seen and
 * answers the Firebase session exchange with a session cookie. Each tRPC procedure is answered
 * from answers, wrapped in a result/data/json envelope or, for a Refusal, an error/json envelope.
 * Tests change answers and setCookie, then call signIn, launch and the wait helpers. After each
 * test the launched activities are closed, the server is shut down and pooled connections are
 * evicted.
 */
package com.lanmetec.app

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.lanmetec.app.data.ApiClient
import com.lanmetec.app.data.Repository
import java.net.InetAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.Rule

/**
 * Runs MainActivity against this test's own mock server, which answers each tRPC procedure from
 * [answers] (a value, a function of nothing, or a [Refusal]) and keeps every request in [seen].
 */
abstract class AppTestBase {
    /**
     * The rule is empty because activities are started through ActivityScenario in launch, not by
     * the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * When used as an answer, the dispatcher replies with this HTTP code and a body whose
     * error.json.message is message.
     */
    class Refusal(val code: Int, val message: String)
    /**
     * procedure is path with the tRPC prefix removed, so for the Firebase exchange it equals path.
     * input is the decoded query for a GET or the raw body otherwise. cookie is null when no
     * Cookie header was sent.
     */
    class Seen(val path: String, val procedure: String, val input: String, val cookie: String?)

    private val server = MockWebServer()
    private val gson = Gson()
    /**
     * A copy-on-write list because the dispatcher appends from the server's thread while tests
     * read it from the test thread.
     */
    val seen = CopyOnWriteArrayList<Seen>()
    /** A cookie that every tRPC answer sets besides the session's. */
    var setCookie: String? = null
    private val launched = mutableListOf<ActivityScenario<MainActivity>>()
    /**
     * These defaults let the dashboard and related screens load without setup. A test overwrites
     * entries before launching. A procedure with no entry is answered with an empty JSON object.
     */
    val answers = HashMap<String, Any?>(
        mapOf(
            "ai.getCalls" to mapOf("calls" to emptyList<Any>()),
            "credits.getPurchaseEligibility" to mapOf(
                "allowed" to false, "reason" to "Credits need a paid plan", "planName" to "Free trial",
                "includedMinutes" to 50, "minutesRemaining" to 42,
            ),
            "credits.getBalance" to mapOf("balance" to 0),
            "system.publicConfig" to mapOf("creditConfig" to mapOf("pricePerCredit" to 0.05, "creditsPerMinute" to 1, "minPurchaseCredits" to 100)),
            "support.getMyTickets" to emptyList<Any>(),
            "notifications.status" to mapOf("telegramAvailable" to true),
        )
    )

    @Before
    fun startServer() {
        // Clears any session left over from an earlier test, so each test starts signed out unless
        // it calls signIn.
        Repository.signOut()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl!!
                val procedure = url.encodedPath.removePrefix("/api/trpc/")
                // GET calls carry their input URL-encoded in the input query parameter, for
                // example input=%7B%7D decodes to {}. Other methods carry it as the body.
                val input = if (request.method == "GET") URLDecoder.decode(url.encodedQuery.orEmpty().removePrefix("input="), "UTF-8")
                else request.body.readUtf8()
                seen += Seen(url.encodedPath, procedure, input, request.getHeader("Cookie"))
                if (url.encodedPath == "/api/auth/firebase") {
                    return MockResponse().addHeader("Set-Cookie", "session=s1; Path=/").setBody("{}")
                }
                // A function answer is called on every request, so a test can serve state that
                // changes between calls.
                val answer = answers[procedure].let { if (it is Function0<*>) it() else it }
                if (answer is Refusal) {
                    return MockResponse().setResponseCode(answer.code)
                        .setBody(gson.toJson(mapOf("error" to mapOf("json" to mapOf("message" to answer.message)))))
                }
                // A null answer becomes an empty map, so the body is
                // {"result":{"data":{"json":{}}}}.
                return MockResponse().setBody(gson.toJson(mapOf("result" to mapOf("data" to mapOf("json" to (answer ?: emptyMap<String, Any>()))))))
                    .apply { setCookie?.let { addHeader("Set-Cookie", it) } }
            }
        }
        val base = System.getProperty("lanmetec.baseUrl")!!.toHttpUrl()
        // Listening on the base URL's own host and port lets the app reach this server without any
        // change to its configuration.
        server.start(InetAddress.getByName(base.host), base.port)
    }

    @After
    fun stopServer() {
        // Robolectric keeps a test's activities alive into the next tests, still composing and
        // calling the next server, so each test closes its own.
        launched.forEach { it.close() }
        server.shutdown()
        // Evicting idle connections stops the shared client from reusing a socket to this server
        // in the next test.
        ApiClient.okHttp.connectionPool.evictAll()
    }

    fun signIn() {
        // The returned task is ignored, so tests wait on the screen that follows sign-in rather
        // than on the sign-in call.
        FirebaseAuth.getInstance().signInWithEmailAndPassword(EMAIL, "secret1")
    }

    fun launch(notificationType: String? = null): ActivityScenario<MainActivity> {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        notificationType?.let { intent.putExtra("notification_type", it) }
        // Each scenario is recorded so that stopServer can close it.
        return ActivityScenario.launch<MainActivity>(intent).also { launched += it }
    }

    /** Waits until some node shows [text] (as text or content description). */
    fun waitFor(text: String) = compose.waitUntil(10_000) {
        // Text is matched as a substring, while a content description must match in full.
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() ||
            compose.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits until the mock server has seen [procedure], then returns its input JSON. */
    fun waitForCall(procedure: String): com.google.gson.JsonElement {
        // waitUntil fails the test if the call has not been seen within 10 seconds.
        compose.waitUntil(10_000) { seen.any { it.procedure == procedure } }
        // Takes the latest matching request, and an empty input parses as {}.
        return JsonParser.parseString(seen.last { it.procedure == procedure }.input.ifEmpty { "{}" })
    }

    companion object {
        const val EMAIL = "owner@example.com"
    }
}
