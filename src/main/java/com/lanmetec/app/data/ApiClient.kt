package com.lanmetec.app.data

import java.util.concurrent.TimeUnit
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

object ApiClient {
    /** The backend origin; the `lanmetec.baseUrl` system property points it elsewhere. */
    val BASE_URL: String = System.getProperty("lanmetec.baseUrl") ?: "https://app.backend.example"
    private val APP_HOST = BASE_URL.toHttpUrl().host

    /** In-memory cookie store keyed by host; each save merges into that host's cookies. */
    internal val cookieJar: CookieJar = object : CookieJar {
        private val store = LinkedHashMap<String, List<Cookie>>()

        @Synchronized
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            // A saved cookie replaces the stored one of the same name and path; the host's other
            // cookies stay. An empty list clears the host.
            store[url.host] = if (cookies.isEmpty()) emptyList()
            else store[url.host].orEmpty().filter { old -> cookies.none { it.name == old.name && it.path == old.path } } + cookies
        }

        @Synchronized
        override fun loadForRequest(url: HttpUrl): List<Cookie> =
            (store[url.host] ?: emptyList()).filter { it.expiresAt > System.currentTimeMillis() }
    }

    val okHttp: OkHttpClient by lazy {
        // BASIC logs request lines and response codes only, never headers or bodies.
        val log = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC }
        OkHttpClient.Builder()
            .cookieJar(cookieJar)
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .addInterceptor(log)
            .build()
    }

    /** The stored, unexpired cookies for the app host as an explicit `Cookie` header. */
    fun authHeaders(): Map<String, String> {
        val cookies = cookieJar.loadForRequest(
            HttpUrl.Builder().scheme("https").host(APP_HOST).build()
        )
        if (cookies.isEmpty()) return emptyMap()
        return mapOf("Cookie" to cookies.joinToString("; ") { "${it.name}=${it.value}" })
    }

    /** Drops the stored cookies for the app host. */
    fun clearSession() {
        cookieJar.saveFromResponse(
            HttpUrl.Builder().scheme("https").host(APP_HOST).build(),
            emptyList()
        )
    }
}
