// Stand-in for the cloud, which can't be had here: the sign-in service and record sink at
// https://shop-sync.example/api/ and the download hosts, all on 127.0.0.1 port 443 (stubs/hosts points
// their names here) with the keystore the build makes (javax.net.ssl.trustStore). Sign-in codes are
// printed and readable through codeFor; files for the download hosts come from the folder it is given.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class Cloud(private val files: File) : AutoCloseable {
    private val codes = ConcurrentHashMap<String, String>()
    /** Issued token to its account's email. */
    private val tokens = ConcurrentHashMap<String, String>()
    val records = CopyOnWriteArrayList<JSONObject>()
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    init {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { load(it, password) }
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        server.createContext("/") { ex ->
            val (status, body) = answer(ex)
            ex.sendResponseHeaders(status, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun codeFor(email: String): String? = codes[email]

    override fun close() = server.stop(0)

    private fun answer(ex: HttpExchange): Pair<Int, ByteArray> {
        val path = ex.requestURI.path
        if (!path.startsWith("/api/")) {
            val file = File(files, path).takeIf { it.isFile } ?: return 404 to "not found".toByteArray()
            return 200 to file.readBytes()
        }
        val msg = runCatching { JSONObject(ex.requestBody.readBytes().decodeToString()) }.getOrElse { JSONObject() }
        val api = path.removePrefix("/api/")
        val reply = when (api) {
            "account/start" -> {
                val email = msg.optString("email")
                val code = "%06d".format(SecureRandom().nextInt(1_000_000))
                codes[email] = code
                println("cloud: sign-in code for $email is $code")
                200 to JSONObject().put("sent", true)
            }
            "account/verify" -> {
                val email = msg.optString("email")
                if (codes[email] != msg.optString("code")) {
                    401 to JSONObject().put("error", "bad code")
                } else {
                    codes.remove(email)
                    val token = UUID.randomUUID().toString()
                    tokens[token] = email
                    200 to JSONObject().put("token", token).put("email", email)
                }
            }
            else -> {
                val email = tokens[ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
                    ?: return 401 to """{"error":"signed out"}""".toByteArray()
                when (api) {
                    "records" -> {
                        val acked = JSONArray()
                        val received = msg.optJSONArray("records") ?: JSONArray()
                        for (i in 0 until received.length()) {
                            records += received.getJSONObject(i)
                            acked.put(received.getJSONObject(i).optString("id"))
                        }
                        200 to JSONObject().put("acked", acked)
                    }
                    "account/delete" -> {
                        tokens.values.removeAll(setOf(email))
                        200 to JSONObject().put("deleted", email)
                    }
                    else -> 200 to JSONObject().put("email", email)
                }
            }
        }
        return reply.first to reply.second.toString().toByteArray()
    }
}
