package com.bradarel.app

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWebView

/** Runs the main looper, moving the clock on, until [done] holds; fails after [seconds] of real time. */
fun idleUntil(seconds: Long = 20, step: Duration = Duration.ofMillis(100), done: () -> Boolean) {
    val deadline = System.nanoTime() + seconds * 1_000_000_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(step)
        if (done()) return
        check(System.nanoTime() < deadline) { "timed out" }
        Thread.sleep(10)
    }
}

/** Starts [block] on the main looper, as the app's own scope would. */
fun <T> onMain(block: suspend CoroutineScope.() -> T): Deferred<T> = MainScope().async(block = block)

@OptIn(ExperimentalCoroutinesApi::class)
fun <T> Deferred<T>.result(): T {
    idleUntil { isCompleted }
    return getCompleted()
}

val context: Context get() = RuntimeEnvironment.getApplication()

/** The phone's own Wi-Fi, as Robolectric reports it, has validated internet, so nothing binds to it. */
fun validatedDefaultNetwork() {
    val cm = context.getSystemService(ConnectivityManager::class.java)!!
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

fun start(intent: Intent? = null): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()

val MainActivity.webView: WebView get() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
val MainActivity.web: ShadowWebView get() = shadowOf(webView)
