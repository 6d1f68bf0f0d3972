package com.bradarel.app

import org.json.JSONObject

/**
 * Send our connection log tagged with the dongle's hardware ID. The ID is read from
 * [base]/api/version and cached in prefs. Best effort: if the dongle can't be reached or
 * reports no valid ID, the log simply doesn't send.
 */
internal suspend fun sendDongleLog(activity: MainActivity, base: String) {
    val v = DongleFinder.getText("$base/api/version") ?: return
    // Only lowercase hex passes here, so an uppercase ID sends nothing.
    val id = runCatching { JSONObject(v).optString("id") }.getOrNull()?.takeIf { it.matches(Regex("^[0-9a-f]{12}$")) } ?: return
    // Cached before the upload is attempted.
    activity.getPrefs().edit().putString("lastDongleId", id).apply()
    activity.uploadConnLog(id)
}
