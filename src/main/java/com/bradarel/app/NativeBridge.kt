/*
 * Connects page JavaScript to native account and download handlers through two WebView message
 * listeners, each paired with a document-start script injected only on matching origins. install
 * turns candidate base URLs into origin rules, clears any earlier registration, then registers the
 * account channel with its promise shim, followed by the share channel. Account requests carry an
 * id and are answered on the reply proxy with that id plus a value or error, which the shim uses
 * to settle the matching promise. Share messages are handed to onShare.
 */
package com.bradarel.app

import android.net.Uri
import android.util.Log
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.ScriptHandler
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Bridges the web app to native code over WebView message listeners restricted to an origin
 * allowlist. The share channel also accepts the demo origin.
 */
internal class NativeBridge(
    private val webView: WebView,
    private val scope: CoroutineScope,
    internal val account: AccountBridge,
    private val appVersion: String,
    private val os: String,
) {
    /**
     * The listener reads this property each time a message arrives, so it can be replaced after
     * install; the default ignores shares.
     */
    var onShare: (name: String, base64: String, mime: String) -> Unit = { _, _, _ -> }
    /**
     * Both features are needed because the shim defining window.cartNative is a document-start
     * script; install returns early when either is missing.
     */
    val supported: Boolean
        get() =
            WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) &&
                WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)

    private var listening = false
    /**
     * Handles for the injected scripts, kept so uninstall can remove them before a reinstall
     * injects new ones.
     */
    private var script: ScriptHandler? = null
    private var shareScript: ScriptHandler? = null

    fun install(candidates: List<String>) {
        if (!supported) {
            Log.w(TAG, "WebView too old for the bridge")
            return
        }
        val rules = originRules(candidates)
        // Clears earlier listeners and scripts first, so calling install again with new candidates
        // replaces the old registration rather than adding a second listener under the same name.
        uninstall()
        WebViewCompat.addWebMessageListener(webView, NAME, rules) {
                _,
                message,
                sourceOrigin,
                isMainFrame,
                reply,
            ->
            if (!isMainFrame) return@addWebMessageListener
            onMessage(message, sourceOrigin, reply)
        }
        listening = true
        // The shim runs before page scripts on allowed origins and exposes window.cartNative, with
        // the app version and OS embedded as quoted literals.
        script = WebViewCompat.addDocumentStartJavaScript(webView, source(appVersion, os), rules)
        // Share handoff: receives blob exports re-posted by SHARE_SOURCE, also from the demo origin.
        val shareRules = rules + DEMO_ORIGIN
        WebViewCompat.addWebMessageListener(webView, SHARE, shareRules) { _, message, _, isMainFrame, _ ->
            if (!isMainFrame) return@addWebMessageListener
            // Empty or non-JSON payloads are dropped without a reply; missing name or data become
            // empty strings through optString, and an empty type falls back to
            // application/octet-stream.
            val json = runCatching { JSONObject(message.data.orEmpty()) }.getOrNull() ?: return@addWebMessageListener
            onShare(json.optString("name"), json.optString("data"), json.optString("type").ifEmpty { "application/octet-stream" })
        }
        shareScript = WebViewCompat.addDocumentStartJavaScript(webView, SHARE_SOURCE, shareRules)
    }

    /**
     * Each handle is nulled after removal and listeners are removed only while listening is set,
     * so repeated calls do nothing further.
     */
    fun uninstall() {
        script?.remove()
        script = null
        shareScript?.remove()
        shareScript = null
        if (listening) {
            WebViewCompat.removeWebMessageListener(webView, NAME)
            WebViewCompat.removeWebMessageListener(webView, SHARE)
        }
        listening = false
    }

    private fun onMessage(
        message: WebMessageCompat,
        origin: Uri,
        reply: JavaScriptReplyProxy,
    ) {
        // Non-JSON messages and messages without an id get no reply, since the shim matches
        // replies to pending promises by id.
        val json = runCatching { JSONObject(message.data.orEmpty()) }.getOrNull() ?: return
        val id = json.opt("id") ?: return
        // Requests run concurrently in the supplied scope, so replies may arrive out of order; the
        // echoed id keeps them matched.
        scope.launch {
            val payload = JSONObject().put("id", id)
            try {
                // Only op download goes to Download; every other op, including unknown ones, goes
                // to account.handle, and a null result is sent as JSON null.
                val value: Any? = if (json.optString("op") == "download") Download.handle(json) else account.handle(json)
                payload.put("value", value ?: JSONObject.NULL)
            } catch (e: AccountBridge.BridgeError) {
                // BridgeError messages reach the page verbatim as the rejection reason, while
                // other exceptions are logged and reported only as failed.
                payload.put("error", e.message)
            } catch (e: Exception) {
                Log.w(TAG, "bridge ${json.optString("op")} failed", e)
                payload.put("error", "failed")
            }
            reply.postMessage(payload.toString())
        }
    }

    companion object {
        const val NAME = "cartAccount"
        const val SHARE = "cartShare"
        private const val TAG = "cart"
        const val DEMO_ORIGIN = "https://appassets.androidplatform.net"

        /** The share handoff: blob exports cannot be downloaded, so the page re-posts them here. */
        val SHARE_SOURCE: String =
            """
                                (function(){
                                  var h = window.cartShare; if (!h) return;
                                  document.addEventListener('click', function(e){
                                    var a = e.target && e.target.closest ? e.target.closest('a[download]') : null;
                                    if (!a || String(a.href).indexOf('blob:') !== 0) return;
                                    e.preventDefault();
                                    var name = a.getAttribute('download') || 'export';
                                    fetch(a.href).then(function(r){ return r.blob(); }).then(function(b){
                                      var f = new FileReader();
                                      f.onload = function(){
                                        var s = String(f.result), i = s.indexOf(',');
                                        h.postMessage(JSON.stringify({name: name, type: b.type, data: s.slice(i + 1)}));
                                      };
                                      f.readAsDataURL(b);
                                    });
                                  }, true);
                                })();
                            """.trimIndent()

        /** Origin allowlist rules from candidate base URLs; unparsable entries are skipped. */
        fun originRules(candidates: List<String>): Set<String> =
            candidates
                .mapNotNull { raw ->
                    runCatching {
                        val u = URL(raw)
                        val port = if (u.port == -1 || u.port == u.defaultPort) "" else ":${u.port}"
                        "${u.protocol}://${u.host.lowercase()}$port"
                    }.getOrNull()
                }.toSet()

        /**
         * Produces a JSON string literal, which is also a valid JavaScript string, so quotes in
         * the version or OS cannot break out of the shim.
         */
        private fun js(s: String): String = JSONObject.quote(s)

        /**
         * The page-world JS shim. Promises over the message channel keyed by call id.
         */
        fun source(
            appVersion: String,
            os: String,
        ): String =
            """
            (function(){
              var h = window.$NAME; if (!h) return;
              var n = 0, pending = {};
              h.onmessage = function(e){
                var m; try { m = JSON.parse(e.data); } catch (x) { return; }
                var p = pending[m.id]; if (!p) return; delete pending[m.id];
                if (m.error) p.reject(new Error(m.error)); else p.resolve(m.value);
              };
              function call(o){
                return new Promise(function(resolve, reject){
                  o.id = ++n; pending[o.id] = {resolve: resolve, reject: reject};
                  h.postMessage(JSON.stringify(o));
                });
              }
              window.cartNative = Object.assign(window.cartNative || {}, {
                platform: 'android', gps: true, onLocation: null,
                download: function(u){ return call({op:'download', url:u}); },
                app: { version: ${js(appVersion)}, os: ${js(os)} },
                account: {
                  status: function(){ return call({op:'status'}); },
                  start: function(e){ return call({op:'start', email:e}); },
                  verify: function(e, c){ return call({op:'verify', email:e, code:c}); },
                  api: function(p, m, b){ return call({op:'api', path:p, method:m, body:b}); },
                  signOut: function(){ return call({op:'signOut'}); }
                }
              });
            })();
        """.trimIndent()
    }
}
