package com.bradarel.app

import android.net.Network
import java.net.URL
import java.net.URLConnection

/**
 * Opens the app's own traffic on the known Internet-capable network when there is one.
 */
internal object Net {
    @Volatile var internet: Network? = null

    /** True while connected to cart: downloads briefly wait for an Internet network. */
    @Volatile var onCart: Boolean = false

    /** How long a download waits for an Internet network before falling back. */
    private const val CELL_WAIT_MS = 8000L

    /**
     * Opens [url] on [internet] if set, otherwise on the default network. While on cart it first
     * waits up to [CELL_WAIT_MS] for [internet] to appear.
     */
    fun openInternet(url: URL): URLConnection {
        val deadline = System.currentTimeMillis() + CELL_WAIT_MS
        while (onCart && internet == null && System.currentTimeMillis() < deadline) Thread.sleep(100)
        return internet?.openConnection(url) ?: url.openConnection()
    }
}
