/*
 * Hosts the dongle's web UI in a WebView and keeps looking for the dongle until one answers.
 * onCreate builds the WebView, whose client serves bundled files under /assets/, then creates the
 * log, sharing, bridge, location, Wi-Fi and service-discovery helpers; the lateinit fields are all
 * set there, so nothing may use them earlier. search() runs a single coroutine loop on the main
 * scope that builds candidate addresses, probes them, falls back to joining the learned access
 * point, and passes the first hit to open(), which routes the process, installs the bridge and
 * loads the page. Location follows resume and pause, and onDestroy tears the helpers down and
 * cancels the scope.
 */
package com.bradarel.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import androidx.webkit.WebViewAssetLoader
import kotlin.coroutines.resume
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/** The dongle's web UI in a WebView, joined to the app's native parts. */
class MainActivity : Activity() {
    /**
     * Readable from outside the class, which the tests use to check what the log still holds.
     */
    lateinit var connLog: ConnLog
    lateinit var sharing: Sharing
    internal lateinit var bridge: NativeBridge
    private lateinit var webView: WebView
    private lateinit var location: LocationBridge
    private lateinit var wifi: CartWifi
    private lateinit var nsd: NsdScout
    private lateinit var appVersion: String
    private val os = "Android " + Build.VERSION.RELEASE
    /**
     * Coroutines here run on the main thread; cancelling it in onDestroy ends the search loop and
     * any share, upload or learning job still running.
     */
    private val scope = MainScope()
    /**
     * The running search loop, kept so search() can cancel it before starting another; null before
     * the first search.
     */
    private var search: Job? = null

    /**
     * The "cart" file holds the custom address and the learned apSSID and apPassword that joinCart
     * reads.
     */
    fun getPrefs(): SharedPreferences = getSharedPreferences("cart", MODE_PRIVATE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Requests under /assets/ are answered from the app's bundled assets; for any other URL
        // the loader returns null and the WebView fetches it itself.
        val assets = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this)).build()
        webView = WebView(this).apply {
            setBackgroundColor(getColor(R.color.cart_background))
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = object : WebViewClient() {
                override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest) =
                    assets.shouldInterceptRequest(request.url)
            }
            // Each download the page starts is fetched and shared in its own coroutine, so several
            // can run at once; user agent and length are ignored.
            setDownloadListener { url, _, contentDisposition, mimetype, _ ->
                scope.launch { shareDownloadFile(this@MainActivity, url, contentDisposition, mimetype) }
            }
        }
        setContentView(webView)
        connLog = ConnLog(this)
        sharing = Sharing(this)
        // versionName may be null, in which case an empty string is used.
        appVersion = packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
        val account = AccountBridge(this).apply { confirmDelete = ConfirmDeleteFunction(this@MainActivity) }
        bridge = NativeBridge(webView, scope, account, appVersion, os).apply {
            // The page passes file contents as base64 text, decoded here before Sharing writes
            // them to the cache folder.
            onShare = { name, base64, mime -> sharing.share(name, Base64.decode(base64, Base64.DEFAULT), mime) }
        }
        location = LocationBridge(this).apply { onFix = PushFixFunction(this@MainActivity) }
        // Wi-Fi tracking starts before the first search; losing the cart starts a new search,
        // which cancels any loop still running.
        wifi = CartWifi(this).apply { onCartLost = { search() }; start() }
        nsd = NsdScout(this).apply { start() }
        // Location permission is asked at creation with request code 1; LocationBridge is started
        // separately in onResume.
        if (!location.granted) requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1)
        // The demo action loads the bundled page and never searches; the ask action below still
        // shows its dialog on top of a running search.
        if (intent.action == ACTION_DEMO) webView.loadUrl(DEMO_URL) else search()
        if (intent.action == ACTION_ASK) askAddress()
    }

    override fun onResume() {
        super.onResume()
        // Fixes are only collected while the activity is in the foreground; onPause stops them
        // again.
        location.start()
    }

    override fun onPause() {
        location.stop()
        super.onPause()
    }

    override fun onDestroy() {
        location.stop()
        nsd.stop()
        // The bridge and Wi-Fi binding are released before the scope is cancelled, so pending
        // coroutines end last.
        bridge.uninstall()
        wifi.unbind()
        scope.cancel()
        super.onDestroy()
    }

    /** Looks for the dongle until it answers, joining the cart's learned AP when nothing does. */
    private fun search() {
        // Both the ask dialog and a lost cart call this, so only one loop ever runs at a time.
        search?.cancel()
        search = scope.launch {
            while (true) {
                val candidates = DongleFinder.candidates(
                    getPrefs().getString(DongleFinder.PREF_CUSTOM, null), nsd.addresses())
                connLog.add("search", "candidates=${candidates.size} wifi=${wifi.onWifi()}")
                // The networks already known are probed first; the learned access point is joined
                // only when none of them answers.
                val found = DongleFinder.locate(candidates, wifi.wifiNetworks()) ?: joinCart(candidates)
                // open() returns Unit, so this ends the loop; it only runs again when search() is
                // called anew.
                if (found != null) return@launch open(found, candidates)
                connLog.add("notFound")
                // Waits 5 s between fruitless passes; delay is cancellable, so cancelling the job
                // stops the loop here.
                delay(POLL_MS)
            }
        }
    }

    /** Joins the learned AP unless the phone is on it already, and searches the network it gives. */
    private suspend fun joinCart(candidates: List<String>): DongleFinder.Found? {
        val ssid = getPrefs().getString("apSSID", null) ?: return null
        val pass = getPrefs().getString("apPassword", null) ?: return null
        // No join when the phone already reports that SSID, as its networks were just probed.
        if (wifi.currentWifiName() == ssid) return null
        connLog.add("join")
        // Suspends until CartWifi reports the joined network, or null when the join fails;
        // cancelling the search also ends this wait.
        val network = suspendCancellableCoroutine { c -> wifi.join(ssid, pass) { c.resume(it) } }
        connLog.add("joined", "network=${network != null}")
        // Only the network just joined is probed, with the same candidate list.
        return network?.let { DongleFinder.locate(candidates, listOf(it)) }
    }

    private fun open(found: DongleFinder.Found, candidates: List<String>) {
        // Binds the process to the network the dongle answered on, or lets routing fall back when
        // that network has validated internet.
        wifi.route(found.network)
        // Installed before loadUrl, so the bridge is in place when the page starts loading.
        bridge.install(candidates)
        webView.loadUrl(found.base)
        connLog.add("found", found.base)
        // Credentials are learned only when the dongle was reached at a host other than its own
        // access point's; an unparsable base skips this.
        DongleFinder.hostOf(found.base)?.takeIf { it != DongleFinder.AP_HOST }
            ?.let { host -> scope.launch { learnApCredentials(this@MainActivity, host) } }
        // The dongle log is sent only for a signed-in account.
        if (bridge.account.signedIn()) scope.launch { sendDongleLog(this@MainActivity, found.base) }
    }

    /** Sends the connection log tagged with the dongle's [id] and drops what the cloud acked. */
    suspend fun uploadConnLog(id: String) {
        // record returns null when there is nothing to send; upTo marks the newest event included,
        // so events added during the upload are kept.
        val (record, upTo) = connLog.record(id, appVersion, os) ?: return
        // The log is trimmed only after the cloud acknowledges; on failure the same events go out
        // next time.
        if (bridge.account.sendRecord(record)) connLog.sent(upTo)
    }

    /** Hands a GPS fix to the page when it has set a handler for one. */
    fun pushFix(json: String) {
        // The guards keep the call from throwing when the page has no cartNative or onLocation;
        // the JSON is spliced in as a script literal.
        webView.evaluateJavascript(
            "window.cartNative && window.cartNative.onLocation && window.cartNative.onLocation($json)", null)
    }

    /** Asks before the account is deleted; true only when the user accepts. */
    suspend fun confirmDelete(): Boolean = suspendCancellableCoroutine { c ->
        AlertDialog.Builder(this)
            .setMessage("Delete your account? This cannot be undone.")
            .setPositiveButton("Delete", ConfirmDeleteAcceptListener(c))
            .setNegativeButton(android.R.string.cancel, ConfirmDeleteDenyListener(c))
            .setOnCancelListener(ConfirmDeleteCancelListener(c))
            .show()
    }

    /** Asks for the dongle's address; an empty entry forgets it. OK searches again. */
    private fun askAddress() {
        // Prefilled with the saved address, or empty when none is saved.
        val input = EditText(this).apply { setText(getPrefs().getString(DongleFinder.PREF_CUSTOM, "")) }
        AlertDialog.Builder(this).setTitle(R.string.shortcut_ask).setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val address = input.text.toString().trim()
                getPrefs().edit().apply {
                    if (address.isEmpty()) remove(DongleFinder.PREF_CUSTOM)
                    else putString(DongleFinder.PREF_CUSTOM, DongleFinder.normalise(address))
                }.apply()
                search()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    companion object {
        /**
         * Intent actions checked in onCreate to choose the address dialog or the demo page.
         */
        const val ACTION_ASK = "com.bradarel.app.ASK"
        const val ACTION_DEMO = "com.bradarel.app.DEMO"
        /**
         * Served through the asset loader's /assets/ handler, so the demo needs no dongle.
         */
        const val DEMO_URL = "${NativeBridge.DEMO_ORIGIN}/assets/demo.html"
        /** Pause between searches that found nothing. */
        private const val POLL_MS = 5000L
    }
}
