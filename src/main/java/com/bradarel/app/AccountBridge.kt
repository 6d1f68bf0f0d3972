/*
 * Turns bridge messages into HTTPS calls against BASE and wraps each answer as a status/body JSON
 * object. handle dispatches on "op", and every network call, including sendRecord's, goes through
 * send. send runs on the IO dispatcher and turns any exception into BridgeError("offline").
 * TokenStore holds the token and email pair shared by signedIn, handle and sendRecord; "verify"
 * saves it and "signOut" deletes it.
 */
package com.bradarel.app

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The native half of the account bridge: account ops and record sync over the
 * wire. The bearer token lives in [TokenStore]; requests are opened through
 * [Net.openInternet].
 */
class AccountBridge(context: Context) {

    class BridgeError(message: String) : Exception(message)

    private val store = TokenStore(context)

    /** Asked before the account is deleted; the default refuses. */
    var confirmDelete: suspend () -> Boolean = { false }

    fun signedIn(): Boolean = store.load() != null

    suspend fun handle(msg: JSONObject): JSONObject? {
        // A missing op reads as an empty string, so it falls through to the else branch and
        // throws.
        return when (msg.optString("op")) {
            "status" -> JSONObject().put("email", store.load()?.second ?: JSONObject.NULL)

            "start" -> {
                val body = JSONObject().put("email", msg.optString("email")).toString()
                reply(send("account/start", "POST", body, null))
            }

            "verify" -> {
                val body = JSONObject()
                    .put("email", msg.optString("email"))
                    .put("code", msg.optString("code")).toString()
                val r = send("account/verify", "POST", body, null)
                // Only a 2xx verify reply is split; its body must yield a token and email, or the
                // call throws even though the server accepted the code.
                if (r.first in 200..299) {
                    val issued = AccountRules.splitToken(r.second)
                        ?: throw BridgeError("bad reply")
                    if (!store.save(issued.token, issued.email)) throw BridgeError("keychain")
                    // The caller receives issued.stripped as the body, not the raw reply text.
                    reply(r.first to issued.stripped)
                } else reply(r)
            }

            "signOut" -> {
                store.delete(); null
            }

            "api" -> {
                val path = msg.optString("path")
                val method = msg.optString("method")
                if (!AccountRules.allowed(path, method)) throw BridgeError("not allowed")
                // Without a stored token this returns a local 401 reply before any request is made
                // and before deletion is confirmed.
                val token = store.load()?.first
                    ?: return reply(401 to """{"error":"signed out"}""")
                // The default confirmDelete returns false, so account/delete always throws
                // "cancelled" unless a caller replaces it.
                if (path == "account/delete" && !confirmDelete()) throw BridgeError("cancelled")
                // GET sends no body; other methods send the given body, or "{}" when it is missing
                // or empty.
                val body = if (method == "GET") null else msg.optString("body").ifEmpty { "{}" }
                reply(send(path, method, body, token))
            }

            else -> throw BridgeError("unknown op")
        }
    }

    private fun reply(r: Pair<Int, String>) =
        JSONObject().put("status", r.first).put("body", r.second)

    /** Posts one record with the stored bearer and reports whether the server
     *  acked its id. Any failure (signed out, offline) → false. */
    suspend fun sendRecord(rec: JSONObject): Boolean {
        val token = store.load()?.first ?: return false
        return try {
            val body = JSONObject().put("records", JSONArray().put(rec)).toString()
            val r = send("records", "POST", body, token)
            // The record counts as sent only if its id appears in "acked". For example, acked
            // ["a","b"] with id "b" matches at index 1. A missing array gives the empty range 0
            // until 0, so the result is false, and unparsable JSON is caught as false.
            r.first in 200..299 &&
                (0 until (JSONObject(r.second).optJSONArray("acked")?.length() ?: 0)).any {
                    JSONObject(r.second).optJSONArray("acked")!!.optString(it) == rec.optString("id")
                }
        } catch (_: Throwable) { false }
    }

    private suspend fun send(
        path: String, method: String, body: String?, token: String?,
    ): Pair<Int, String> = withContext(Dispatchers.IO) {
        try {
            val url = URL(BASE + path)
            val http = (Net.openInternet(url) as HttpURLConnection).apply {
                connectTimeout = 15000
                readTimeout = 15000
                useCaches = false
                requestMethod = method
                setRequestProperty("Content-Type", "application/json")
                token?.let { setRequestProperty("Authorization", "Bearer $it") }
                if (body != null) {
                    doOutput = true
                    outputStream.use { it.write(body.toByteArray()) }
                }
            }
            try {
                val code = http.responseCode
                // Error replies carry their body on the error stream.
                val stream = if (code >= 400) http.errorStream else http.inputStream
                // A null stream yields an empty body rather than an error.
                val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
                code to text
            } finally {
                http.disconnect()
            }
        } catch (_: Exception) {
            // Timeouts, bad URLs and I/O errors all surface to callers as the same "offline"
            // error.
            throw BridgeError("offline")
        }
    }

    companion object {
        const val BASE = "https://shop-sync.example/api/"
    }
}
