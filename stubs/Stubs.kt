// What the stand-in servers of this folder share, and their start alone, for trying the app by hand:
// mvn -q test-compile exec:java [-Dpush.port=8080 -Dmanagement.port=8100]
package stubs

import java.net.InetAddress
import java.security.SecureRandom

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

import org.json.JSONObject

/** A stand-in served on 127.0.0.1 by OkHttp's mockwebserver; port 0 takes a free one. */
abstract class Stub(private val port: Int) {
    private val server = MockWebServer()
    val origin get() = "http://127.0.0.1:${server.port}"

    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
    }

    fun shutdown() = server.shutdown()

    protected abstract fun handle(request: RecordedRequest): MockResponse
}

private val randomSource = SecureRandom()
private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

fun random(length: Int) = String(CharArray(length) { ALPHABET[randomSource.nextInt(ALPHABET.length)] })

fun json(code: Int, body: JSONObject): MockResponse = MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

fun main() {
    val push = PushStub().apply { start() }
    val management = ManagementStub(push).apply { start() }
    println("push server:       ${push.origin}")
    println("management server: ${management.origin}")
    println("enrollment code:   ${management.enroll()}")
    Thread.currentThread().join()
}
