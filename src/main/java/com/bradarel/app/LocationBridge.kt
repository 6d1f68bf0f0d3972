package com.bradarel.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import java.util.Locale

/**
 * Delivers the phone's GPS fixes as JSON at most once per second.
 * Requires the location runtime permission; [granted] reports its live state.
 */
class LocationBridge(private val context: Context) {
    private val manager = context.getSystemService(LocationManager::class.java)
    private var running = false
    private var lastDelivered = 0L

    /** Receives the JSON fix object: lat, lon, speed_mps, heading, accuracy, ts. */
    var onFix: ((String) -> Unit)? = null

    /** Live permission state. */
    val granted: Boolean
        get() = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /** Begin ~1 Hz delivery to [onFix]. Idempotent; no-op without permission. */
    fun start() {
        if (running || !granted) return
        // requestLocationUpdates can still throw despite the permission check
        // above; the failure is swallowed and start() may be called again.
        runCatching {
            // minDistance 0 keeps fixes coming while stationary; the listener's own check enforces
            // the one-second bound.
            manager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                1000L,
                0f,
                listener,
                Looper.getMainLooper(),
            )
            // Set only after registration returns, so a throw leaves running false and a later
            // start() retries.
            running = true
        }
    }

    /** Stop delivery. */
    fun stop() {
        // Cleared before removal so start() re-registers after stop().
        running = false
        manager.removeUpdates(listener)
    }

    /**
     * Runs on the main looper, so lastDelivered is only touched there; its initial 0 lets the
     * first fix through.
     */
    private val listener = LocationListener { loc ->
        // Throttle to one fix per second.
        val now = System.currentTimeMillis()
        if (now - lastDelivered >= 1000L) {
            lastDelivered = now
            onFix?.invoke(fixJson(loc))
        }
    }

    companion object {
        /** JSON fix object; unmeasured values ride as -1. */
        fun fixJson(loc: Location): String = fixJson(
            lat = loc.latitude,
            lon = loc.longitude,
            speed = if (loc.hasSpeed()) loc.speed.toDouble() else -1.0,
            heading = if (loc.hasBearing()) loc.bearing.toDouble() else -1.0,
            accuracy = if (loc.hasAccuracy()) loc.accuracy.toDouble() else -1.0,
            ts = loc.time,
        )

        /**
         * Serialize one finite number — NaN/Infinity are not valid JSON, so
         * anything non-finite degrades to "-1".
         */
        private fun fixJsonNum(v: Double, decimals: Int): String =
            if (v.isFinite()) "%.${decimals}f".format(Locale.US, v) else "-1"

        /** fixJsonNum, with -1 also covering the "not measured" case (v < 0). */
        private fun fixJsonMeasured(v: Double, decimals: Int): String =
            if (v < 0) "-1" else fixJsonNum(v, decimals)

        /** Pure serialization of one fix. */
        fun fixJson(
            lat: Double,
            lon: Double,
            speed: Double,
            heading: Double,
            accuracy: Double,
            ts: Long,
        ): String = buildString {
            append("{\"lat\":")
            // Locale.US keeps '.' as the decimal separator; 52.52 becomes "52.5200000". Latitude
            // and longitude may be negative, so they skip the measured check.
            append(fixJsonNum(lat, 7))
            append(",\"lon\":")
            append(fixJsonNum(lon, 7))
            append(",\"speed_mps\":")
            // Negative values become -1, so a speed of -3.0 gives "-1" and 1.234 gives "1.23".
            append(fixJsonMeasured(speed, 2))
            append(",\"heading\":")
            append(fixJsonMeasured(heading, 1))
            append(",\"accuracy\":")
            append(fixJsonMeasured(accuracy, 1))
            append(",\"ts\":")
            // Raw milliseconds from Location.time, written unquoted.
            append(ts)
            append('}')
        }
    }
}
