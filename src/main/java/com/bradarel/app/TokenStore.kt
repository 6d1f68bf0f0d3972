package com.bradarel.app

import android.content.Context

/** Keeps the account's bearer token and email in private shared preferences. */
class TokenStore(context: Context) {
    private val prefs = context.getSharedPreferences("account", Context.MODE_PRIVATE)

    /** Token to email; null when either is missing. */
    fun load(): Pair<String, String>? {
        val token = prefs.getString(TOKEN, null) ?: return null
        val email = prefs.getString(EMAIL, null) ?: return null
        return token to email
    }

    /** True only when both values were written. */
    fun save(token: String, email: String): Boolean =
        prefs.edit().putString(TOKEN, token).putString(EMAIL, email).commit()

    fun delete() {
        prefs.edit().remove(TOKEN).remove(EMAIL).apply()
    }

    private companion object {
        const val TOKEN = "token"
        const val EMAIL = "email"
    }
}
