package com.bradarel.app

import org.json.JSONObject

/** Paths the app accepts, each with the one HTTP method allowed for it. */
object AccountRules {
    private val ALLOWED = mapOf(
        "account" to "GET",
        "account/challenge" to "POST",
        "records" to "POST",
        "account/delete" to "POST",
        "permit" to "POST",
        "tunelock/reset" to "POST"
    )

    /**
     * Unknown paths look up null, which never equals a method string, so they are rejected; the
     * method match is case-sensitive.
     */
    fun allowed(path: String, method: String): Boolean = ALLOWED[path] == method

    class Split(val token: String, val email: String, val stripped: String)

    /** Reads token and email from a JSON body and returns them with the body
     *  minus its token; null when the body isn't JSON or either field is missing. */
    fun splitToken(text: String): Split? = runCatching {
        val o = JSONObject(text)
        val token = o.getString("token")
        val email = o.getString("email")
        /**
         * Only the token is removed; email and all other fields stay in the stripped body.
         */
        o.remove("token")
        Split(token, email, o.toString())
    }.getOrNull()
}
