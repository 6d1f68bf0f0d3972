package com.bradarel.app

import android.content.Context
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject
import java.security.SecureRandom
import java.time.Instant
import kotlin.math.max

/** Rolling log of connectivity events kept in shared preferences; only the
 *  newest MAX events are kept. */
class ConnLog(context: Context) {
    private val prefs = context.getSharedPreferences("connlog", Context.MODE_PRIVATE)

    @Synchronized
    fun add(event: String, detail: String? = null) {
        val arr = load()
        // Fields are truncated to bound the stored size; a missing detail is stored as JSON null
        // so the key is always present.
        arr.put(JSONObject().put("t", System.currentTimeMillis())
            .put("e", event.take(40))
            .put("d", detail?.take(300) ?: JSONObject.NULL))
        val trimmed = JSONArray()
        // Keeps the last MAX entries: with 201 entries, indices 1 to 200 are copied.
        for (i in max(0, arr.length() - MAX) until arr.length()) trimmed.put(arr.get(i))
        prefs.edit().putString(KEY, trimmed.toString()).apply()
    }

    /** A "conn" record with a random id holding the stored events and device
     *  info, paired with the newest stored timestamp; null when there are no
     *  events. */
    @Synchronized
    fun record(dongleId: String, appVersion: String, os: String): Pair<JSONObject, Long>? {
        val events = load()
        if (events.length() == 0) return null
        // 16 random bytes become a 32-character hex id.
        val bytes = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val id = bytes.joinToString("") { "%02x".format(it) }
        val body = JSONObject()
            .put("v", 1)
            .put("dongle", JSONObject().put("id", dongleId))
            .put("app", JSONObject().put("version", appVersion).put("os", os)
                .put("model", "${Build.MANUFACTURER} ${Build.MODEL}".take(80))
                .put("sdk", Build.VERSION.SDK_INT))
            .put("events", events)
        val record = JSONObject().put("id", id).put("kind", "conn")
            .put("at", Instant.now().toString()).put("body", body)
        // Events are appended in order, so the last holds the newest stamp; passing it to sent
        // drops only what this record carried.
        return record to events.getJSONObject(events.length() - 1).getLong("t")
    }

    /** Drops every event stamped at or before `upTo`. */
    @Synchronized
    fun sent(upTo: Long) {
        val kept = JSONArray()
        val arr = load()
        for (i in 0 until arr.length())
            // Strictly greater, so events added after the record was built survive.
            if (arr.getJSONObject(i).getLong("t") > upTo) kept.put(arr.get(i))
        prefs.edit().putString(KEY, kept.toString()).apply()
    }

    /**
     * Unreadable stored JSON is treated as an empty log.
     */
    private fun load(): JSONArray =
        runCatching { JSONArray(prefs.getString(KEY, "[]") ?: "[]") }.getOrNull() ?: JSONArray()

    private companion object {
        const val KEY = "events"
        const val MAX = 200
    }
}
