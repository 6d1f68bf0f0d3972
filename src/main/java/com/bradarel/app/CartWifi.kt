package com.bradarel.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.net.NetworkRequest
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.ConcurrentHashMap

/** Joins the cart's access point via a network specifier and binds the
 *  process to it. */
class CartWifi(context: Context) {
    private val cm = context.getSystemService(ConnectivityManager::class.java)
    private val wifi = context.getSystemService(WifiManager::class.java)
    private val main = Handler(Looper.getMainLooper())

    var onCartLost: () -> Unit = {}

    @Volatile var bound: Network? = null
        private set

    /** Latest capabilities of every network the callbacks have reported. */
    private val nets = ConcurrentHashMap<Network, NetworkCapabilities>()

    /** Cellular request held while the process is bound to the cart. */
    private var cellCallback: ConnectivityManager.NetworkCallback? = null
    private var joinCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * On API 31 and up this flag keeps the SSID in WifiInfo, which currentWifiName reads; without
     * it the SSID comes back redacted.
     */
    private val watcher = callbackFlags().let { if (it == 0) Watcher() else Watcher(it) }

    /** The flags-taking NetworkCallback constructor exists only from API 31. */
    private inner class Watcher : ConnectivityManager.NetworkCallback {
        constructor() : super()
        constructor(flags: Int) : super(flags)
        override fun onCapabilitiesChanged(n: Network, caps: NetworkCapabilities) {
            nets[n] = caps
            refreshInternet()
        }
        override fun onLost(n: Network) {
            nets.remove(n)
            lost(n)
        }
    }

    fun start() {
        forgetSuggestions()
        // watch every network, including ones without internet
        val request = NetworkRequest.Builder()
            .removeCapability(NET_CAPABILITY_INTERNET).build()
        runCatching { cm.registerNetworkCallback(request, watcher) }
            .onFailure { Log.w(TAG, "network watch failed", it) }
    }

    /** Known networks that use Wi-Fi transport. */
    fun wifiNetworks(): List<Network> =
        nets.filterValues { it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) }.keys.toList()

    /** Binds to the network Routing picks, or unbinds when that network has
     *  internet. No-op when Routing picks none. */
    fun route(found: Network?) {
        val target = Routing.pathToRoute(found, bound, cm.activeNetwork) ?: return
        // The callbacks may not have reported the target yet, so ask the system directly.
        val caps = nets[target] ?: cm.getNetworkCapabilities(target)
        if (caps != null && Routing.hasInternet(caps.has(NET_CAPABILITY_INTERNET),
                caps.has(NET_CAPABILITY_VALIDATED))) {
            unbind()
        } else bind(target)
    }

    /** Binds the process to n and starts holding cellular. */
    private fun bind(n: Network) {
        // Rebinding to the same network would do nothing but request cellular twice.
        if (bound == n) return
        // State changes only when the bind succeeds; on failure the process stays as it was.
        if (cm.bindProcessToNetwork(n)) {
            bound = n
            Net.onCart = true
            Log.i(TAG, "bound to the cart network $n")
            // Must follow setting bound, since refreshInternet clears Net.internet while bound is
            // null.
            refreshInternet()
            holdCellular()
        }
    }

    fun unbind() {
        if (bound == null) return
        releaseCellular()
        cm.bindProcessToNetwork(null)
        bound = null
        Net.onCart = false
        Net.internet = null
        Log.i(TAG, "unbound")
    }

    /** Requests a cellular network with internet while cart-bound; the
     *  request is released again in unbind. */
    private fun holdCellular() {
        if (cellCallback != null) return
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addCapability(NET_CAPABILITY_INTERNET)
            .build()
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(n: Network, caps: NetworkCapabilities) {
                nets[n] = caps; refreshInternet()
            }
            override fun onLost(n: Network) { nets.remove(n); refreshInternet() }
        }
        // cellCallback is set only on success, so a later bind can try again.
        runCatching { cm.requestNetwork(request, cb) }
            .onSuccess { cellCallback = cb }
            .onFailure { Log.w(TAG, "cellular request failed", it) }
    }

    private fun releaseCellular() {
        // Unregistering can throw for a callback the system has already dropped.
        cellCallback?.let { runCatching { cm.unregisterNetworkCallback(it) } }
        cellCallback = null
    }

    private fun lost(n: Network) {
        // Runs for every lost network so Net.internet stops pointing at it; only losing the bound
        // network unbinds.
        refreshInternet()
        if (n != bound) return
        unbind()
        // Callbacks arrive off the main thread; onCartLost always runs on it.
        main.post { onCartLost() }
    }

    /** Points Net.internet at a network other than the bound one that has
     *  internet, preferring cellular; null while not bound. */
    private fun refreshInternet() {
        if (bound == null) { Net.internet = null; return }
        val goodNets = nets.filter { (n, caps) -> n != bound &&
            Routing.hasInternet(caps.has(NET_CAPABILITY_INTERNET),
                caps.has(NET_CAPABILITY_VALIDATED)) }
        // Map order is unspecified, so among equal candidates the choice is arbitrary.
        Net.internet = goodNets.entries
            .firstOrNull { it.value.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) }?.key
            ?: goodNets.keys.firstOrNull()
    }

    /** SSID of the first known Wi-Fi network that reports one. */
    fun currentWifiName(): String? {
        nets.values.forEach { caps ->
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                (caps.transportInfo as? WifiInfo)?.let { info ->
                    Routing.ssid(info.ssid)?.let { return it }
                }
            }
        }
        return null
    }

    /** True while any known network uses Wi-Fi. */
    fun onWifi(): Boolean = nets.values.any { it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) }

    /** Asks the OS for the cart's Wi-Fi by SSID and WPA2 passphrase. done gets
     *  the network once, or null when it is unavailable or the request fails;
     *  the request stays registered after that first answer. */
    fun join(ssid: String, pass: String, done: (Network?) -> Unit) {
        // Only one join request is outstanding; a new join drops the previous one.
        joinCallback?.let { runCatching { cm.unregisterNetworkCallback(it) } }
        joinCallback = null
        val spec = WifiNetworkSpecifier.Builder()
            .setSsid(ssid)
            .setWpa2Passphrase(pass)
            .build()
        // The cart's access point has no internet; without removing the capability the request
        // would not match it.
        val req = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(spec)
            .build()
        // onAvailable can fire again after a reconnect; this keeps done to a single call.
        var delivered = false
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(n: Network) {
                // Stored right away so route and wifiNetworks can see the network without waiting
                // for the watcher, but never over the watcher's entry: only that one keeps the SSID.
                cm.getNetworkCapabilities(n)?.let { nets.putIfAbsent(n, it) }
                if (delivered) return
                delivered = true
                main.post { done(n) }
            }
            override fun onCapabilitiesChanged(n: Network, c: NetworkCapabilities) {
                nets.putIfAbsent(n, c)
            }
            // Fires when the timeout passes with no match; the system then releases the request
            // itself.
            override fun onUnavailable() {
                joinCallback = null
                if (delivered) return
                delivered = true
                main.post { done(null) }
            }
            override fun onLost(n: Network) { nets.remove(n); lost(n) }
        }
        joinCallback = cb
        // requestNetwork can throw; done(null) is posted so the caller always gets an answer.
        try {
            cm.requestNetwork(req, cb, JOIN_TIMEOUT_MS)
        } catch (e: Exception) {
            Log.w(TAG, "join request failed", e)
            joinCallback = null
            main.post { done(null) }
        }
    }

    /** Clears the network suggestions this app has added. */
    private fun forgetSuggestions() {
        runCatching { wifi.removeNetworkSuggestions(emptyList()) }
            .onFailure { Log.w(TAG, "forget suggestions failed", it) }
    }

    private companion object {
        const val TAG = "cart"
        /**
         * 90 seconds.
         */
        const val JOIN_TIMEOUT_MS = 90_000

        fun callbackFlags(): Int =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO else 0
    }
}

private fun NetworkCapabilities.has(cap: Int) = hasCapability(cap)
