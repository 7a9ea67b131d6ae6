/*
 * Sends JSON requests over OkHttp to a server under the /v1 prefix and returns the response text,
 * an object or a list of objects. Unless a pairing server is given, request takes the candidate
 * endpoints from the account's Store, tries each one with the stored bearer token, and saves the
 * first that answers as active_endpoint. That saved endpoint then leads the next attempt. Only
 * network failures move on to the next endpoint; a non-2xx reply ends the call as ApiException.
 */
package com.brinenia.app

import android.content.Context
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class Api(context: Context, accountId: String = Accounts(context).activeId(), private val pairingServer: String? = null) {
    val store = Store(context, accountId)

    suspend fun request(path: String, body: JSONObject? = null, method: String = if (body == null) "GET" else "POST"): String = withContext(Dispatchers.IO) {
        // Pairing calls go only to the given server, with no token and no failover.
        if (pairingServer != null) return@withContext send(pairingServer, path, body, method, "")
        val servers = endpointsOf(store)
        require(servers.isNotEmpty()) { "Используйте HTTPS-адрес сервера" }
        // Try each known endpoint in order, remembering the one that answered
        var lastNetworkError: IOException? = null
        for (server in servers) {
            try {
                val value = send(server, path, body, method, store.string("token"))
                if (server != store.string("active_endpoint")) store.update { it.put("active_endpoint", server) }
                return@withContext value
            } catch (error: IOException) {
                lastNetworkError = error
            }
        }
        throw lastNetworkError ?: IOException("Нет доступных площадок")
    }

    private fun send(server: String, path: String, body: JSONObject?, method: String, token: String): String {
        require(validServer(server)) { "Используйте HTTPS-адрес сервера" }
        val requestBuilder = Request.Builder().url("$server/v1$path")
        token.takeIf { it.isNotEmpty() }?.let { requestBuilder.header("Authorization", "Bearer $it") }
        // OkHttp rejects a body on GET and requires one on POST, so the method must match whether
        // a body is given.
        requestBuilder.method(method, body?.toString()?.toRequestBody("application/json".toMediaType()))
        client.newCall(requestBuilder.build()).execute().use { response ->
            val value = response.body?.string() ?: "{}"
            // If the error body is not JSON, the message falls back to a generic text with the
            // status code.
            if (!response.isSuccessful) throw ApiException(response.code, runCatching { JSONObject(value).optString("error", "Ошибка сервера") }.getOrDefault("Ошибка сервера " + response.code))
            return value
        }
    }

    suspend fun obj(path: String, body: JSONObject? = null, method: String = if (body == null) "GET" else "POST") = JSONObject(request(path, body, method))

    /**
     * The response must be a top-level JSON array whose elements are all objects, or getJSONObject
     * throws.
     */
    suspend fun list(path: String): List<JSONObject> = JSONArray(request(path)).let { array ->
        (0 until array.length()).map { array.getJSONObject(it) }
    }

    suspend fun action(id: String, action: String, minutes: Int = 15, assignee: String = "") = obj("/alerts/$id/actions", JSONObject().put("action", action).put("minutes", minutes).put("assignee_id", assignee))

    companion object {
        // One client is shared by every Api instance. Redirects are not followed, so a 3xx reply
        // counts as unsuccessful in send.
        val client = OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
            .build()
    }
}

fun endpointsOf(store: Store): List<String> {
    val values = mutableListOf<String>()
    // Missing entries become empty strings, which canonicalServer later drops.
    store.data().optJSONArray("endpoints")?.let { array -> repeat(array.length()) { values += array.optString(it) } }
    return orderEndpoints(store.string("active_endpoint"), store.string("server"), values)
}

/**
 * Priority is active, then paired, then cluster order, and the linked set keeps each first
 * position: active A, paired B and cluster [B, C] give [A, B, C].
 */
fun orderEndpoints(active: String, paired: String, cluster: List<String>) = listOf(active, paired)
    .plus(cluster)
    .mapNotNull(::canonicalServer)
    .toCollection(linkedSetOf())
    .toList()

fun canonicalServer(server: String, allowLocal: Boolean = false): String? {
    val parsed = server.trim().toHttpUrlOrNull() ?: return null
    // Plain HTTP is accepted only for loopback or emulator hosts, and only when allowed
    val localTest = allowLocal && parsed.scheme == "http" && parsed.host in listOf("127.0.0.1", "localhost", "10.0.2.2")
    // Only a bare origin passes, with no credentials, query, fragment, path beyond the root,
    // backslash or control character.
    if (!parsed.isHttps && !localTest || parsed.username.isNotEmpty() || parsed.password.isNotEmpty() || parsed.query != null || parsed.fragment != null || parsed.encodedPath != "/" || server.contains('\\') || server.any(Char::isISOControl)) return null
    // The root path prints as a trailing slash, which is trimmed so that /v1 can be appended
    // directly.
    return parsed.toString().trimEnd('/')
}
/**
 * Local HTTP is disallowed here, so send refuses plain HTTP even to loopback hosts.
 */
fun validServer(server: String) = canonicalServer(server) != null
