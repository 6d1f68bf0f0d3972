package com.bradarel.app

/**
 * Policy for outbound GETs made through [Download].
 */
object DownloadRules {
    /** Largest accepted body, in bytes. */
    const val MAX_BYTES = 8 * 1024 * 1024

    private val PREFIXES = listOf(
        "https://vendor.example/",
        "https://www.vendor.example/",
        "https://assets-host.example/firmware/",
    )

    /** Allow-listed by prefix, no traversal, no userinfo authority. */
    fun allowed(url: String): Boolean {
        if (PREFIXES.none { url.startsWith(it) }) return false
        val afterScheme = url.substringAfter("://")
        // Any "..", including inside query strings, rejects the URL.
        if (afterScheme.contains("..")) return false
        if (afterScheme.substringBefore('/').contains('@')) return false
        return true
    }
}
