// Stand-in for the Pulse gateway, the server between the account's devices, which is not to be
// had here: a small HTTP server on 127.0.0.1 (the JDK's own) holding what other devices send.
//   GET  /events    hands over the queued events (and forgets them)
//   POST /outcomes  a JSON array of SMS-request outcomes the core posts back
//   POST /decline   {"callId"} a call the core declined
package app.alsalix.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class Gateway private constructor(private val server: HttpServer) {
    private val queue = ArrayList<JSONObject>()
    private val posted = JSONArray()
    private val declines = ArrayList<String>()

    val wsUrl = "ws://127.0.0.1:${server.address.port}"
    val apiUrl = "http://127.0.0.1:${server.address.port}"

    /**
     * Queues what another device sends, for the core's next sync. Shapes:
     * {"type":"contact","account_id","name"}, {"type":"group","conversation":"g:…","title"},
     * {"type":"message","from","body","conversation"?,"id"?,"at"?},
     * {"type":"deleted","conversation","id"},
     * {"type":"call","callId","from","conversation"?,"video"?,"outcome"?,"outgoing"?,"seen"?,"ringUntil"?},
     * {"type":"smsRequest","requestId","action":{"address","body","sim"?}}.
     */
    fun push(event: JSONObject) {
        require(event.optString("type") in TYPES) { "unknown event type ${event.optString("type")}" }
        synchronized(this) { queue.add(event) }
    }

    /** The SMS-request outcomes the core has posted back so far. */
    fun outcomes(): JSONArray = synchronized(this) { JSONArray(posted.toString()) }

    /** The ids of the calls declined through the core's callDecline. */
    fun declined(): List<String> = synchronized(this) { declines.toList() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val answer = try {
            val body = exchange.requestBody.use { it.readBytes().decodeToString() }
            synchronized(this) {
                when ("${exchange.requestMethod} ${exchange.requestURI.path}") {
                    "GET /events" -> JSONArray(queue).toString().also { queue.clear() }
                    "POST /outcomes" -> {
                        val list = JSONArray(body)
                        for (i in 0 until list.length()) posted.put(list.get(i))
                        "{}"
                    }
                    "POST /decline" -> { declines.add(JSONObject(body).getString("callId")); "{}" }
                    else -> null
                }
            }
        } catch (e: Exception) {
            exchange.sendResponseHeaders(400, -1)
            exchange.close()
            return
        }
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1)
        } else {
            val bytes = answer.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        exchange.close()
    }

    companion object {
        private val TYPES = setOf("contact", "group", "message", "deleted", "call", "smsRequest")

        fun start(): Gateway {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 16)
            val gateway = Gateway(server)
            // No executor: the server's one dispatcher thread answers, one request at a time.
            server.createContext("/") { gateway.handle(it) }
            server.start()
            return gateway
        }
    }
}
