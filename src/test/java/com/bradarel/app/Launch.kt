package com.bradarel.app

import java.io.File
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Cloud
import stubs.Dongle

/**
 * Starts the app here (`mvn -B test -Dtest=Launch`): the dongle and cloud stand-ins, then MainActivity
 * under Robolectric until its WebView has loaded the dongle's page and it has learned the AP; prints
 * the loaded URL and the connection log's events. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test fun launch() {
        validatedDefaultNetwork()
        val log = context.getSharedPreferences("connlog", 0)
        Cloud(File("target")).use {
            Dongle("a1b2c3d4e5f6", "CartLogic-D4E5F6", "cart-ap-pass").use {
                val activity = start().get()
                idleUntil { activity.web.lastLoadedUrl != null && log.getString("events", "")!!.contains("learned") }
                println("loaded: ${activity.web.lastLoadedUrl}")
                val events = JSONArray(log.getString("events", "[]"))
                for (i in 0 until events.length()) events.getJSONObject(i).run { println("event: ${get("e")} ${get("d")}") }
            }
        }
    }
}
