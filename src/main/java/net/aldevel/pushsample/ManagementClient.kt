/*
 * Sends JSON to the management server and returns its answer as a JSONObject. post is request with
 * method POST. Both block the calling thread on one shared OkHttpClient, so callers must run them
 * off the Android main thread.
 */
package net.aldevel.pushsample

import java.io.IOException

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/** JSON calls to the management server. */
object ManagementClient {
    private val client = OkHttpClient()

    fun post(url: String, key: String?, body: JSONObject): JSONObject = request(url, "POST", key, body)

    /** Sends body as JSON with the key as a bearer token; a status outside 2xx or an answer that is no object throws. */
    fun request(url: String, method: String, key: String?, body: JSONObject): JSONObject {
        val request = Request.Builder().url(url).method(method, body.toString().toRequestBody("application/json".toMediaType()))
        if (key != null) request.header("Authorization", "Bearer $key")
        client.newCall(request.build()).execute().use { response ->
            val text = response.body!!.string()
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}: $text")
            return try {
                // A blank answer gives an empty object instead of failing.
                if (text.isBlank()) JSONObject() else JSONObject(text)
            } catch (e: Exception) {
                throw IOException("HTTP ${response.code}: JSON object 아님")
            }
        }
    }
}
