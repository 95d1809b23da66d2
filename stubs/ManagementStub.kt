// Stand-in for the management server, which can't be had here: single-use enrollment codes,
// device registration that hands out a topic and token of the push stand-in, and device removal,
// on 127.0.0.1 only.
package stubs

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

import org.json.JSONObject

class ManagementStub(private val push: PushStub, port: Int = System.getProperty("management.port", "8100").toInt()) : Stub(port) {
    private class Device(val key: String, val topic: String)

    private val codes = ConcurrentHashMap.newKeySet<String>()
    private val devices = ConcurrentHashMap<String, Device>()

    /** Issues a new single-use enrollment code. */
    fun enroll(): String = random(8).also { codes += it }

    fun hasDevice(id: String) = devices.containsKey(id)

    override fun handle(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath
        return when {
            request.method == "POST" && path == "/v1/register" -> {
                val body = runCatching { JSONObject(request.body.readUtf8()) }.getOrNull()
                val name = body?.optString("name").orEmpty()
                if (body == null || name.isBlank() || !codes.remove(body.optString("enrollmentToken"))) return json(403, JSONObject().put("error", "unknown or used enrollment code"))
                val topic = "t" + random(20)
                val token = random(40)
                val id = UUID.randomUUID().toString()
                val key = random(40)
                push.register(topic, token)
                devices[id] = Device(key, topic)
                json(200, JSONObject().put("serverUrl", push.origin).put("topic", topic).put("token", token).put("deviceId", id).put("deviceKey", key))
            }
            request.method == "DELETE" && path.startsWith("/v1/devices/") -> {
                val id = path.removePrefix("/v1/devices/")
                val device = devices[id] ?: return json(404, JSONObject().put("error", "unknown device"))
                if (request.getHeader("Authorization") != "Bearer ${device.key}") return json(403, JSONObject().put("error", "wrong device key"))
                devices.remove(id)
                push.unregister(device.topic)
                json(200, JSONObject())
            }
            else -> json(404, JSONObject().put("error", "not found"))
        }
    }
}
