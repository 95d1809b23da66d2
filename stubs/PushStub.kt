// Stand-in for the push server, which can't be had here: topics kept in memory, published with
// POST /<topic>, read by GET /<topic>/json?poll=1 and live over GET /<topic>/ws, on 127.0.0.1 only.
package stubs

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

import org.json.JSONObject

class PushStub(port: Int = System.getProperty("push.port", "8080").toInt()) : Stub(port) {
    private val messages = ConcurrentHashMap<String, MutableList<JSONObject>>()
    private val tokens = ConcurrentHashMap<String, String>()
    private val sockets = ConcurrentHashMap<String, MutableSet<WebSocket>>()

    /** Lets the holder of token read topic. */
    fun register(topic: String, token: String) {
        tokens[topic] = token
    }

    fun unregister(topic: String) {
        tokens.remove(topic)
        sockets.remove(topic)?.forEach { it.close(1000, "unregistered") }
    }

    /** How many live readers topic has now. */
    fun readers(topic: String) = sockets[topic]?.size ?: 0

    /** Stores text as the topic's next message and sends it to every live reader. */
    fun publish(topic: String, text: String): JSONObject {
        val message = JSONObject().put("id", random(12)).put("time", System.currentTimeMillis() / 1000).put("event", "message").put("topic", topic).put("message", text)
        synchronized(this) { messages.getOrPut(topic) { mutableListOf() } += message }
        sockets[topic]?.forEach { it.send(message.toString()) }
        return message
    }

    override fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.pathSegments
        val topic = path[0]
        if (request.method == "POST" && path.size == 1) return json(200, publish(topic, request.body.readUtf8()))
        if (request.method != "GET" || path.size != 2) return json(404, JSONObject().put("error", "not found"))
        val token = tokens[topic]
        if (token == null || request.getHeader("Authorization") != "Bearer $token") return json(401, JSONObject().put("error", "unauthorized"))
        return when (path[1]) {
            "ws" -> MockResponse().withWebSocketUpgrade(Reader(topic))
            "json" -> {
                val since = url.queryParameter("since") ?: "all"
                val limit = url.queryParameter("limit")?.toInt() ?: Int.MAX_VALUE
                val page = synchronized(this) {
                    val list = messages[topic].orEmpty()
                    list.drop(if (since == "all") 0 else list.indexOfFirst { it.getString("id") == since } + 1).take(limit)
                }
                MockResponse().setHeader("Content-Type", "application/x-ndjson").setBody(page.joinToString("") { "$it\n" })
            }
            else -> json(404, JSONObject().put("error", "not found"))
        }
    }

    private inner class Reader(val topic: String) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) {
            webSocket.send(JSONObject().put("event", "open").toString())
            sockets.getOrPut(topic) { CopyOnWriteArraySet() } += webSocket
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            sockets[topic]?.remove(webSocket)
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) {
            sockets[topic]?.remove(webSocket)
        }
    }
}
