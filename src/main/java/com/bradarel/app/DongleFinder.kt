package com.bradarel.app

import android.net.Network
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Finds the adapter's web UI on whatever network it's on.
 *
 * Builds a list of addresses to try (a remembered custom one, the well-known
 * defaults and anything discovered) and probes them in parallel. While the phone is
 * on the adapter's own access point the dongle sits at a fixed address
 * (`192.168.4.1`), so that is tried as well.
 *
 * The first probe that answers as a dongle wins.
 */
object DongleFinder {

    /** Where the adapter answers when the phone is joined to its own AP. Fixed. */
    const val AP_HOST = "192.168.4.1"

    /** Web-UI origins to try, most likely first. `cart.local` is fragile alone. The system
     *  property `cart.candidates` (comma-separated) replaces them. */
    val defaultCandidates = System.getProperty("cart.candidates")?.split(',')
        ?: listOf("http://cart.local", "http://$AP_HOST", "http://192.168.1.159")

    /** Shared-prefs key for an operator-confirmed address. */
    const val PREF_CUSTOM = "customAddress"

    /**
     * The ordered candidate list: the remembered custom address first, then the
     * well-known defaults, then anything found on the network this poll. Duplicates
     * are removed; the custom address is normalised to `http://...` here.
     */
    fun candidates(custom: String?, discovered: Collection<String> = emptyList()): List<String> {
        val out = linkedSetOf<String>()
        // A null or whitespace-only custom address is skipped.
        custom?.trim()?.takeIf { it.isNotEmpty() }?.let { out += normalise(it) }
        out += defaultCandidates
        out += discovered
        return out.toList()
    }

    /** `host` → `http://host`, trailing slash dropped. */
    fun normalise(address: String): String {
        var a = address.trim().trimEnd('/')
        if (!a.startsWith("http://") && !a.startsWith("https://")) a = "http://$a"
        return a
    }

    /** The lower-cased host part of an `http://host` address, or null when it can't be parsed. */
    fun hostOf(base: String): String? =
        runCatching { URL(base).host?.lowercase() }.getOrNull()

    /** True when [body] is the JSON `/api/version` answers with (rejects portals). */
    fun looksLikeDongle(body: String): Boolean =
        runCatching { JSONObject(body).let { it.opt("build") is String && it.opt("slot") is String } }.getOrDefault(false)

    /**
     * Probe one candidate over [network] (or the ambient route when null). Returns
     * [base] when it is the adapter, else null. Bounded by short timeouts — this runs
     * many times in parallel and a dead address must fail fast.
     */
    private fun probe(base: String, network: Network?): String? = try {
        val url = URL("$base/api/version")
        // A non-null network binds this connection to that network rather than the default route.
        val conn = (network?.openConnection(url) ?: url.openConnection()) as HttpURLConnection
        conn.connectTimeout = 2500
        conn.readTimeout = 2500
        conn.useCaches = false
        try {
            if (conn.responseCode != 200) null
            else {
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                if (looksLikeDongle(body)) base else null
            }
        } finally {
            conn.disconnect()
        }
    } catch (e: Throwable) {
        // Any failure, such as an unresolvable name, a refused connection or a timeout, counts as
        // "not a dongle".
        null
    }

    /**
     * One adapter's home: its resolved `http://…` origin and the network it was
     * reached through. [network] is null when the reply arrived over the default
     * route.
     */
    data class Found(val base: String, val network: Network?)

    /**
     * Probe every one of [candidates] over the default route and over each of
     * [networks], all in parallel. Returns the first dongle that answers, with the
     * network it came back on; null when nothing on any of them answers.
     */
    suspend fun locate(candidates: List<String>, networks: List<Network> = emptyList()): Found? =
        coroutineScope {
            // Default route (null) first, then each side network in order.
            val routes: List<Network?> = listOf(null) + networks
            /**
             * There is one probe per route and candidate. For example, 4 candidates with 2 side
             * networks gives 3 × 4 = 12 probes.
             */
            val jobs = routes.flatMap { network ->
                candidates.map { base ->
                    async(Dispatchers.IO) { probe(base, network)?.let { Found(it, network) } }
                }
            }
            var found: Found? = null
            var pending = jobs
            // Take probes as they finish until one of them finds a dongle.
            while (found == null && pending.isNotEmpty()) {
                // select takes whichever pending probe finishes first. A null result only means
                // that address wasn't a dongle, so the loop keeps waiting on the rest.
                val (winner, result) = select<Pair<Deferred<Found?>, Found?>> {
                    pending.forEach { d -> d.onAwait { r -> d to r } }
                }
                found = result
                // The finished probe must be removed. Otherwise select would pick its
                // already-completed result again straight away and the loop would never end.
                pending = pending - winner
            }
            /**
             * coroutineScope returns only after all its children finish, so probes still pending
             * are cancelled once a winner is known or every probe has failed.
             */
            jobs.forEach { it.cancel() }
            found
        }

    /**
     * One GET that returns the body as text, or null on any failure (including a
     * non-200).
     */
    suspend fun getText(url: String, timeoutMs: Int = 4000): String? =
        withContext(Dispatchers.IO) {
            try {
                // Unlike probe, this always goes over the ambient route.
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = timeoutMs
                conn.readTimeout = timeoutMs
                conn.useCaches = false
                try {
                    if (conn.responseCode != 200) null
                    else conn.inputStream.bufferedReader().use { it.readText() }
                } finally {
                    conn.disconnect()
                }
            } catch (e: Throwable) {
                null
            }
        }
}
