package com.lanmetec.app.data

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Client for the backend's tRPC endpoints, speaking the tRPC HTTP protocol directly over OkHttp
 * and unwrapping the tRPC `{"result":{"data":{"json": …}}}` shape.
 *
 * Queries  → GET  /api/trpc/{procedure}?input={"json":<input>}   (or `{}` without input)
 * Mutations→ POST /api/trpc/{procedure}  body {"json":<input>}   (or `{}` without input)
 * Response → {"result":{"data":{"json":<data>}}}  — we return the inner `json` as JsonElement.
 */
object TrpcClient {

    private val gson = Gson()
    private val JSON = "application/json; charset=utf-8".toMediaType()

    class TrpcException(message: String, val httpCode: Int? = null) : Exception(message)

    /** Run a tRPC query (GET). Returns the unwrapped `data.json` element. */
    suspend fun query(path: String, input: Any? = null): JsonElement {
        return withContext(Dispatchers.IO) {
            // Without input the server gets a bare empty object, not a "json" wrapper. URLEncoder
            // percent-encodes the braces and quotes and turns spaces into '+'.
            val envelope = if (input == null) "{}" else gson.toJson(mapOf("json" to input))
            val encoded = URLEncoder.encode(envelope, "UTF-8")
            val req = Request.Builder()
                .url("${ApiClient.BASE_URL}/api/trpc/$path?input=$encoded")
                .get()
                .build()
            execute(req, path)
        }
    }

    /** Run a tRPC mutation (POST). Returns the unwrapped `data.json` element. */
    suspend fun mutation(path: String, input: Any? = null): JsonElement {
        return withContext(Dispatchers.IO) {
            val envelope = if (input == null) "{}" else gson.toJson(mapOf("json" to input))
            // Same envelope as a query, sent as the POST body instead of the query string.
            val body = envelope.toRequestBody(JSON)
            val req = Request.Builder()
                .url("${ApiClient.BASE_URL}/api/trpc/$path")
                .post(body)
                .build()
            execute(req, path)
        }
    }

    private fun execute(req: Request, path: String): JsonElement {
        val resp = ApiClient.okHttp.newCall(req).execute()
        // use closes the response on every path, including the throws below.
        resp.use { r ->
            val text = r.body?.string().orEmpty()
            if (!r.isSuccessful) {
                // Falls back to the status code when the body yields no message. Only this throw
                // sets httpCode.
                throw TrpcException(errorMessage(text) ?: "Request failed (${r.code})", r.code)
            }
            val root = runCatching { JsonParser.parseString(text) }.getOrNull()
                ?: throw TrpcException("$path returned a response that was not JSON")
            // Unwrap result.data.json from the single-procedure response object.
            val obj = root.asJsonObject
            val data = obj?.getAsJsonObject("result")?.getAsJsonObject("data")
            val json = data?.get("json")
            if (json == null) {
                throw TrpcException("$path returned an unexpected shape")
            }
            return json
        }
    }

    /** Best-effort extraction of a tRPC error message from a non-2xx response body. */
    private fun errorMessage(body: String): String? = runCatching {
        val root = JsonParser.parseString(body)
        // An array body is read as a batch and only its first entry is used. An empty array
        // throws, which runCatching turns into null.
        val obj = if (root.isJsonArray) root.asJsonArray.first().asJsonObject else root.asJsonObject
        val err = obj.getAsJsonObject("error")
        // error.json.message is tried first, then error.message.
        err?.getAsJsonObject("json")?.get("message")?.asString
            ?: err?.get("message")?.asString
    }.getOrNull()
}
