// Stand-in for the cart's Wi-Fi dongle, a device that can't be had here: its HTTP API, a plain page
// standing for its web UI and one export file, on 127.0.0.1 port 80. Whoever starts it sets its id and
// the SSID and password of its own access point (none given: /api/wifi answers 404).
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject

class Dongle(id: String, ssid: String? = null, pass: String? = null) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 80), 0)

    init {
        val version = JSONObject().put("build", "1.0").put("slot", "a").put("id", id).toString()
        val wifi = ssid?.let { JSONObject().put("ap", JSONObject().put("ssid", it).put("pass", pass)).toString() }
        server.createContext("/") { ex ->
            val (status, type, body) = when (ex.requestURI.path) {
                "/" -> Triple(200, "text/html", PAGE)
                "/api/version" -> Triple(200, "application/json", version)
                "/api/wifi" -> wifi?.let { Triple(200, "application/json", it) } ?: NOT_FOUND
                EXPORT_PATH -> {
                    ex.responseHeaders.add("Content-Disposition", "attachment; filename=\"$EXPORT_NAME\"")
                    Triple(200, "text/csv", EXPORT)
                }
                else -> NOT_FOUND
            }
            val bytes = body.toByteArray()
            ex.responseHeaders.add("Content-Type", type)
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    companion object {
        const val BASE = "http://127.0.0.1"
        const val EXPORT_PATH = "/export/log.csv"
        const val EXPORT_NAME = "cart-log.csv"
        const val EXPORT = "t,speed\n0,0.0\n1,2.5\n"
        private const val PAGE = "<!DOCTYPE html><html><body><h1>Cart dongle</h1>" +
            "<a href=\"$EXPORT_PATH\">Export log</a></body></html>"
        private val NOT_FOUND = Triple(404, "text/plain", "not found")
    }
}
