package com.bradarel.app

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiInfo
import java.net.InetAddress
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.Dongle

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private var dongle: Dongle? = null
    private val cm get() = context.getSystemService(ConnectivityManager::class.java)
    private val prefs get() = context.getSharedPreferences("cart", 0)

    @Before fun network() = validatedDefaultNetwork()

    @After fun stop() { dongle?.close() }

    @Test fun startLoadsTheDonglePage() {
        dongle = Dongle("a1b2c3d4e5f6")
        val activity = start().get()
        idleUntil { activity.web.lastLoadedUrl != null }
        assertEquals(Dongle.BASE, activity.web.lastLoadedUrl)
        // The background colour is set on the WebView before the page loads.
        assertEquals(activity.getColor(R.color.cart_background), activity.web.backgroundColor)
    }

    @Test fun learnsApCredentialsFromTheDongle() {
        dongle = Dongle("a1b2c3d4e5f6", "CartLogic-0A1B2C", "dongle-pass")
        start()
        idleUntil { prefs.getString("apPassword", null) != null }
        assertEquals("CartLogic-0A1B2C", prefs.getString("apSSID", null))
        assertEquals("dongle-pass", prefs.getString("apPassword", null))
    }

    @Test fun derivesApCredentialsFromTheIdWhenWifiIsNotGiven() {
        dongle = Dongle("a1b2c3d4e5f6")
        start()
        // Bigger looper steps move the app's clock on faster for the learning to complete.
        idleUntil(step = Duration.ofSeconds(1)) { prefs.getString("apSSID", null) != null }
        // From id "a1b2c3d4e5f6" the last six characters, uppercased, give "CartLogic-D4E5F6",
        // paired with the default password.
        assertEquals("CartLogic-D4E5F6", prefs.getString("apSSID", null))
        assertEquals(Routing.passwordFor("CartLogic-D4E5F6"), prefs.getString("apPassword", null))
    }

    @Test fun joinsTheLearnedApWhenNothingAnswers() {
        // No dongle is running yet, so every probe fails and the search falls back to joining this
        // saved network.
        prefs.edit().putString("apSSID", "CartLogic-0A1B2C").putString("apPassword", "dongle-pass").commit()
        val activity = start().get()
        var join: Pair<ConnectivityManager.NetworkCallback, NetworkRequest>? = null
        idleUntil { join = joinRequest(); join != null }
        // The join request's network specifier names the saved SSID.
        assertTrue(join!!.second.networkSpecifier.toString().contains("CartLogic-0A1B2C"))
        dongle = Dongle("a1b2c3d4e5f6")
        join!!.first.onAvailable(ShadowNetwork.newInstance(7))
        idleUntil { activity.web.lastLoadedUrl != null }
        assertEquals(Dongle.BASE, activity.web.lastLoadedUrl)
    }

    /** The registered network request that names a Wi-Fi network, with its callback. */
    @Suppress("UNCHECKED_CAST")
    private fun joinRequest(): Pair<ConnectivityManager.NetworkCallback, NetworkRequest>? {
        // Reads the shadow's private map of registered callbacks by reflection, since it exposes
        // no request per callback.
        val registrations = ShadowConnectivityManager::class.java.getDeclaredField("networkCallbacks")
            .apply { isAccessible = true }.get(null) as Map<ConnectivityManager.NetworkCallback, Any>
        return registrations.entries.firstNotNullOfOrNull { (callback, registration) ->
            val request = registration.javaClass.getDeclaredField("request")
                .apply { isAccessible = true }.get(registration) as NetworkRequest
            // Only the join request carries a network specifier, so this picks it out from the
            // watcher.
            request.networkSpecifier?.let { callback to request }
        }
    }

    @Test fun cartWifiKeepsTheSsidWhenTheJoinReportsAfterTheWatcher() {
        val wifi = CartWifi(context).apply { start(); join("Cart", "cart-pass") {} }
        val join = joinRequest()!!.first
        // The other callback, registered by start(), watches Wi-Fi changes.
        val watcher = shadowOf(cm).networkCallbacks.single { it != join }
        fun caps(ssid: String?) = NetworkCapabilities().apply {
            addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            setTransportInfo(WifiInfo.Builder().apply { ssid?.let { setSsid(it.toByteArray()) } }.build())
        }
        val cart = ShadowNetwork.newInstance(6)
        watcher.onCapabilitiesChanged(cart, caps("Cart"))
        // what the system gives without location info, as from getNetworkCapabilities
        shadowOf(cm).setNetworkCapabilities(cart, caps(null))
        join.onAvailable(cart)
        // The name seen by the watcher survives a join that reports later without it.
        assertEquals("Cart", wifi.currentWifiName())
        join.onCapabilitiesChanged(cart, caps(null))
        // A later capability change without an SSID does not clear it either.
        assertEquals("Cart", wifi.currentWifiName())
    }

    @Test fun dongleFinderRules() {
        assertEquals(listOf("http://10.9.8.7", Dongle.BASE, "http://cart-2"),
            DongleFinder.candidates(" 10.9.8.7/ ", listOf(Dongle.BASE, "http://cart-2")))
        // A blank custom address is ignored.
        assertEquals(listOf(Dongle.BASE), DongleFinder.candidates("  "))
        assertEquals("https://cart", DongleFinder.normalise("https://cart/"))
        // A dongle reply needs build as a string along with slot; a number or an HTML page fails.
        assertTrue(DongleFinder.looksLikeDongle("""{"build":"1","slot":"a"}"""))
        assertFalse(DongleFinder.looksLikeDongle("""{"build":1,"slot":"a"}"""))
        assertFalse(DongleFinder.looksLikeDongle("<html>portal</html>"))
    }

    @Test fun routingRules() {
        assertTrue(Routing.hasInternet(true, true))
        assertFalse(Routing.hasInternet(true, false))
        val (a, b, c) = (1..3).map { ShadowNetwork.newInstance(it) }
        assertEquals(a, Routing.pathToRoute(a, b, c))
        assertEquals(b, Routing.pathToRoute(null, b, c))
        assertEquals(c, Routing.pathToRoute(null, null, c))
        assertEquals("Cart", Routing.ssid("\"Cart\""))
        assertNull(Routing.ssid("<unknown ssid>"))
        assertNull(Routing.ssid("\"\""))
        assertNull(Routing.ssid(null))
        // At least 8 characters, the shortest passphrase WPA2 accepts.
        assertTrue(Routing.passwordFor("CartLogic-D4E5F6")!!.length >= 8)
        // Only the full name with six hex digits has a default password.
        assertNull(Routing.passwordFor("CartLogic-D4E5"))
        assertNull(Routing.passwordFor("HomeWifi"))
    }

    @Test fun nsdScoutResolvesTheCartService() {
        val scout = NsdScout(context).apply { start() }
        val nsd = shadowOf(context.getSystemService(NsdManager::class.java))
        val discovery = nsd.getDiscoveryListeners("_http._tcp")!!.single()
        val printer = NsdServiceInfo().apply { serviceName = "printer"; serviceType = "_http._tcp" }
        val cart = NsdServiceInfo().apply { serviceName = "Cart"; serviceType = "_http._tcp" }
        // Only the service named "Cart" is resolved; the printer gets no resolve listener.
        discovery.onServiceFound(printer)
        discovery.onServiceFound(cart)
        assertTrue(nsd.getResolveListeners(printer).isNullOrEmpty())
        val resolve = nsd.getResolveListeners(cart)!!.single()
        resolve.onServiceResolved(NsdServiceInfo().apply { host = InetAddress.getByName("10.9.8.7"); port = 8080 })
        resolve.onServiceResolved(NsdServiceInfo().apply { host = InetAddress.getByName("10.9.8.6"); port = 80 })
        // Addresses are kept in resolve order, and port 80 is left out of the URL.
        assertEquals(listOf("http://10.9.8.7:8080", "http://10.9.8.6"), scout.addresses())
    }

    @Test fun cartWifiBindsToTheCartAndUnbindsForInternet() {
        val wifi = CartWifi(context)
        val cart = ShadowNetwork.newInstance(5)
        // This network has Wi-Fi transport but no validated internet, so route binds to it.
        shadowOf(cm).setNetworkCapabilities(cart, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        wifi.route(cart)
        assertEquals(cart, wifi.bound)
        assertEquals(cart, cm.boundNetworkForProcess)
        // Routing to the validated active network clears the binding again.
        wifi.route(cm.activeNetwork)
        assertNull(wifi.bound)
        assertNull(cm.boundNetworkForProcess)
    }
}
