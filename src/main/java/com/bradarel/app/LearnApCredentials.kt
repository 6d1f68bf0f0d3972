package com.bradarel.app

import kotlinx.coroutines.delay

import org.json.JSONObject

/**
 * Learn the dongle's own AP SSID and password while it is still reachable at [host] and stash
 * them in prefs:
 *   1. GET /api/wifi (up to 4 tries, waiting longer after each failure) and read its "ap" block.
 *   2. If that gives no SSID or no password of at least 8 characters, derive the name
 *      "CartLogic-" + last 6 of the dongle ID from /api/version and look its password up in [Routing].
 * Best-effort throughout.
 */
internal suspend fun learnApCredentials(activity: MainActivity, host: String) {
    var apObj: JSONObject? = null
    for (attempt in 1..4) {
        val ap = DongleFinder.getText("http://$host/api/wifi")
            ?.let { runCatching { JSONObject(it) }.getOrNull() }
            ?.optJSONObject("ap")
        if (ap != null) { apObj = ap; break }
        // Waits 3, 6, 9 then 12 s, including after the last failure, so up to 30 s in all.
        delay(attempt * 3000L)
    }
    var ssid = apObj?.optString("ssid").orEmpty()
    var pass = apObj?.optString("pass").orEmpty()
    // Also taken when the "ap" block has an SSID but a password shorter than 8.
    if (ssid.isEmpty() || pass.length < 8) {
        // No usable "ap" block: derive credentials from the dongle ID.
        val ver = DongleFinder.getText("http://$host/api/version")
        val id = ver?.let { runCatching { JSONObject(it).optString("id") }.getOrNull() }
            ?.takeIf { it.matches(Regex("^[0-9a-fA-F]{12}$")) }
        if (id != null) {
            // For example, ID "a1b2c3d4e5f6" gives "CartLogic-D4E5F6".
            val name = "CartLogic-" + id.takeLast(6).uppercase()
            if (ssid.isEmpty()) ssid = name
            // The looked-up password is used only when the SSID is the derived name, so it is
            // never paired with another SSID.
            if (pass.length < 8 && ssid == name) pass = Routing.passwordFor(name) ?: ""
        }
    }
    // Logs only whether each value was found, never the SSID or password.
    activity.connLog.add("learned", "ssid=${ssid.isNotEmpty()} pass=${pass.length >= 8} wifi=${apObj != null}")
    activity.getPrefs().edit().also {
        // Keys with nothing usable are left as they were in prefs.
        if (ssid.startsWith("CartLogic-")) it.putString("apSSID", ssid)
        if (pass.length >= 8) it.putString("apPassword", pass)
    }.apply()
}
