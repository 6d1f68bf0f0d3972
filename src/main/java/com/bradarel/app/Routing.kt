package com.bradarel.app

import android.net.Network
import android.net.wifi.WifiManager

/** Which network the process binds to, and what the cart's own access point is called. */
object Routing {
    /** Factory-default password of the dongle's own access point. */
    private const val DEFAULT_AP_PASSWORD = "cartlogic"

    private val DEFAULT_AP_NAME = Regex("^CartLogic-[0-9A-Fa-f]{6}$")

    /** A network counts as having internet only once the system has validated it. */
    fun hasInternet(internet: Boolean, validated: Boolean): Boolean = internet && validated

    /** The network the dongle was found on, else the one already bound, else the active one. */
    fun pathToRoute(found: Network?, bound: Network?, active: Network?): Network? =
        found ?: bound ?: active

    /** WifiInfo's SSID without its quotes; null when it is missing or redacted. */
    fun ssid(raw: String?): String? =
        raw?.removeSurrounding("\"")?.takeIf { it.isNotEmpty() && it != WifiManager.UNKNOWN_SSID }

    /** The factory-default password for the dongle's own AP name, null for any other name. */
    fun passwordFor(name: String): String? =
        if (DEFAULT_AP_NAME.matches(name)) DEFAULT_AP_PASSWORD else null
}
