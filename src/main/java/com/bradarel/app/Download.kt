/*
 * Fetches a URL named in a JSON request and returns the response as JSON. handle checks the "url"
 * field against DownloadRules, then opens the connection through Net.openInternet on the IO
 * dispatcher. readBounded reads the body, capped at DownloadRules.MAX_BYTES. Every failure
 * surfaces as AccountBridge.BridgeError.
 */
package com.bradarel.app

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * HTTP GET for allow-listed downloads, returning status, content type and
 * the Base64-encoded body.
 */
object Download {
    /** Checks the URL against [DownloadRules], then fetches it on the IO dispatcher. */
    suspend fun handle(msg: JSONObject): JSONObject {
        val url = msg.optString("url")
        if (!DownloadRules.allowed(url)) throw AccountBridge.BridgeError("not allowed")
        return withContext(Dispatchers.IO) {
            try {
                val conn = (Net.openInternet(URL(url)) as HttpURLConnection).apply {
                    connectTimeout = 15000
                    readTimeout = 30000
                    useCaches = false
                    // Redirects are not followed, so only the URL that passed
                    // DownloadRules.allowed is fetched; a 3xx comes back as its own status.
                    instanceFollowRedirects = false
                }
                try {
                    val status = conn.responseCode
                    // For statuses of 400 and up the body comes from errorStream, which may be
                    // null; the next line then yields an empty body.
                    val stream = if (status >= 400) conn.errorStream else conn.inputStream
                    val bytes = stream?.use { readBounded(it) } ?: ByteArray(0)
                    JSONObject().put("status", status)
                        .put("type", conn.contentType ?: "")
                        .put("data", Base64.encodeToString(bytes, Base64.NO_WRAP))
                } finally {
                    conn.disconnect()
                }
            } catch (e: AccountBridge.BridgeError) {
                // Rethrown so the "too big" error from readBounded is not turned into "offline" by
                // the catch below.
                throw e
            } catch (e: Exception) {
                throw AccountBridge.BridgeError("offline")
            }
        }
    }

    /** Read a body into memory, bailing out past the size ceiling. */
    private fun readBounded(stream: InputStream): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(16384)
        while (true) {
            val n = stream.read(buf)
            if (n < 0) break
            out.write(buf, 0, n)
            // The size check runs after each write, so up to MAX_BYTES plus one 16384-byte chunk
            // may be buffered before the failure.
            if (out.size() > DownloadRules.MAX_BYTES) throw AccountBridge.BridgeError("too big")
        }
        return out.toByteArray()
    }
}
