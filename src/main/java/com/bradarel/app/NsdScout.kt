/*
 * Discovers a DNS-SD _http._tcp service named cart, resolves each match and accumulates http base
 * URLs for it. start registers one discovery listener and does nothing while one is set; stop
 * cancels it. The resolve callback adds each URL to the shared set under the instance lock, which
 * addresses also holds while copying it. Collected URLs persist across stop and start.
 */
package com.bradarel.app

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log

/**
 * Browses mDNS for the cart's HTTP service and collects the resolved base URLs. Browsing never
 * registers a service.
 */
class NsdScout(context: Context) {
    private val nsd = context.getSystemService(NsdManager::class.java)
    /**
     * Insertion-ordered and deduplicated, so repeated resolutions of the same host and port add
     * nothing.
     */
    private val found = LinkedHashSet<String>()
    private var listener: NsdManager.DiscoveryListener? = null

    /** Candidate base URLs resolved so far, e.g. "http://192.168.100.1". */
    @Synchronized
    fun addresses(): List<String> = found.toList()

    fun start() {
        if (listener != null) return
        val l =
            object : NsdManager.DiscoveryListener {
                override fun onDiscoveryStarted(s: String) {}

                override fun onServiceFound(info: NsdServiceInfo) {
                    // The name match ignores case, so CART or Cart also qualify.
                    if (!info.serviceName.equals("cart", true)) return // only the cart's service
                    nsd.resolveService(
                        info,
                        object : NsdManager.ResolveListener {
                            override fun onResolveFailed(
                                i: NsdServiceInfo,
                                code: Int,
                            ) {}

                            override fun onServiceResolved(i: NsdServiceInfo) {
                                val addr = i.host?.hostAddress ?: return
                                val base =
                                    if (i.port == 80 || i.port == 0) {
                                        "http://$addr"
                                    } else {
                                        "http://$addr:${i.port}"
                                    }
                                synchronized(this@NsdScout) { found.add(base) }
                                Log.i(TAG, "nsd resolved $base")
                            }
                        },
                    )
                }

                override fun onServiceLost(i: NsdServiceInfo) {}

                override fun onDiscoveryStopped(s: String) {}

                override fun onStartDiscoveryFailed(
                    s: String,
                    code: Int,
                ) {
                    Log.i(TAG, "nsd start failed $code")
                    // Clearing the listener here, or when discoverServices throws below, lets a
                    // later start try again.
                    listener = null
                }

                override fun onStopDiscoveryFailed(
                    s: String,
                    code: Int,
                ) {}
            }
        listener = l
        runCatching { nsd.discoverServices("_http._tcp", NsdManager.PROTOCOL_DNS_SD, l) }
            .onFailure { listener = null }
    }

    fun stop() {
        // Errors from stopping are swallowed, and the listener is cleared either way.
        listener?.let { runCatching { nsd.stopServiceDiscovery(it) } }
        listener = null
    }

    private companion object {
        const val TAG = "cart"
    }
}
