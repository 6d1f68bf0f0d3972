/*
 * Robolectric tests of what the page gets from the native side. They check that location
 * permission is asked, that GPS fixes reach the page through evaluated script no more than once a
 * second, that downloads and base64 exports open a chooser with a readable content URI, that the
 * ask shortcut saves a normalised address, and that the demo action loads the bundled page. The
 * remaining tests pin the fix JSON format and how candidate URLs become allowed origins.
 */
package com.bradarel.app

import android.Manifest
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.util.Base64
import android.webkit.WebResourceRequest
import android.widget.EditText
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.Dongle

@RunWith(RobolectricTestRunner::class)
class PageTest {
    @Before fun network() = validatedDefaultNetwork()

    @Test fun gpsFixesReachThePageAtMostOnceASecond() {
        // Started without location permission, so the first request is visible on the shadow
        // activity.
        val controller = start()
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            shadowOf(controller.get()).lastRequestedPermission.requestedPermissions)
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Pausing and resuming restarts LocationBridge now that permission is granted.
        controller.pause().resume()
        val gps = shadowOf(context.getSystemService(LocationManager::class.java))
        var second = 0L
        fun fix(lat: Double): String? {
            // Each fix is a second newer, so only the app's own throttle can hold one back.
            gps.simulateLocation(Location(LocationManager.GPS_PROVIDER)
                .apply { latitude = lat; longitude = 13.4; elapsedRealtimeNanos = ++second * 1_000_000_000 })
            // One looper step of 100 ms, enough to deliver the fix but far less than a second.
            idleUntil { true }
            return controller.get().web.lastEvaluatedJavascript
        }
        // Missing speed, heading and accuracy are written as -1.
        assertTrue(fix(52.5)!!.endsWith("window.cartNative.onLocation(${LocationBridge.fixJson(52.5, 13.4, -1.0, -1.0, -1.0, 0)})"))
        // The second fix comes within the same second, so the page still holds 52.5.
        assertTrue(fix(52.6)!!.contains("\"lat\":52.5000000"))
        Thread.sleep(1000)
        // After a real second passes, the next fix gets through.
        assertTrue(fix(52.7)!!.contains("\"lat\":52.7000000"))
    }

    @Test fun downloadsAndBlobExportsAreSharedThroughTheChooser() {
        val activity = start().get()
        fun shared(): String {
            var chooser: Intent? = null
            // Waits until the activity starts a chooser, then unwraps the send intent inside it.
            idleUntil { chooser = shadowOf(activity).nextStartedActivity; chooser?.action == Intent.ACTION_CHOOSER }
            val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            // Reads the shared file back through the content resolver as "name:content".
            return uri.lastPathSegment + ":" + activity.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() }
        }
        Dongle("a1b2c3d4e5f6").use {
            activity.web.downloadListener.onDownloadStart(Dongle.BASE + Dongle.EXPORT_PATH, "",
                "attachment; filename=\"${Dongle.EXPORT_NAME}\"", "text/csv", 0)
            assertEquals(Dongle.EXPORT_NAME + ":" + Dongle.EXPORT, shared())
        }
        // Only the last path segment is kept, so "exports/demo.csv" is shared as demo.csv.
        activity.bridge.onShare("exports/demo.csv", Base64.encodeToString("a,b\n".toByteArray(), Base64.NO_WRAP), "text/csv")
        assertEquals("demo.csv:a,b\n", shared())
    }

    @Test fun askShortcutSavesTheAddressNormalised() {
        val prefs = context.getSharedPreferences("cart", 0)
        fun ask(typed: String): String {
            // Each call starts a fresh activity with the ask action and answers its dialog.
            start(Intent(MainActivity.ACTION_ASK))
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            val input = shadowOf(dialog).view as EditText
            val shown = input.text.toString()
            input.setText(typed)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idleUntil { true }
            return shown
        }
        ask("127.0.0.1/")
        assertEquals("http://127.0.0.1", prefs.getString(DongleFinder.PREF_CUSTOM, null))
        // The second dialog shows the address saved by the first; an empty entry then removes it.
        assertEquals("http://127.0.0.1", ask(""))
        assertNull(prefs.getString(DongleFinder.PREF_CUSTOM, null))
    }

    @Test fun demoShortcutLoadsTheBundledPage() {
        // The demo action loads DEMO_URL at once, with no search.
        val activity = start(Intent(MainActivity.ACTION_DEMO)).get()
        assertEquals(MainActivity.DEMO_URL, activity.web.lastLoadedUrl)
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(MainActivity.DEMO_URL)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // The client's interceptor answers the demo URL from the bundled assets.
        val page = activity.web.webViewClient.shouldInterceptRequest(activity.webView, request)
        assertTrue(page.data.readBytes().decodeToString().contains("<a id=\"export\" download="))
    }

    @Test fun fixJsonRules() {
        // Coordinates get seven decimals and speed two; negative heading and NaN accuracy become
        // -1.
        assertEquals("""{"lat":52.5200000,"lon":-13.4000000,"speed_mps":1.23,"heading":-1,"accuracy":-1,"ts":5}""",
            LocationBridge.fixJson(52.52, -13.4, 1.234, -3.0, Double.NaN, 5))
        // A coordinate that isn't finite is written as -1.
        assertTrue(LocationBridge.fixJson(Double.POSITIVE_INFINITY, 0.0, 0.0, 0.0, 0.0, 0).startsWith("{\"lat\":-1,"))
    }

    @Test fun originRules() {
        // Default ports and paths are dropped and hosts lowercased; a non-default port stays, and
        // an entry that isn't a URL is skipped.
        assertEquals(setOf("http://127.0.0.1", "https://cart.local", "http://cart:8080"),
            NativeBridge.originRules(listOf("http://127.0.0.1:80", "https://CART.local:443/", "http://cart:8080", "no url")))
    }
}
