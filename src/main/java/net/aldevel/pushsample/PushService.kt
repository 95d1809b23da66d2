/*
 * Keeps one WebSocket to the push server for the stored config. On each open it catches up over
 * REST, page by page from the checkpoint. Live frames go through receive and REST pages through
 * page, both inside rt.processing on controlScope, and both end in post, which shows what the
 * database holds. The field socket marks the current connection: on drops callbacks of any other
 * socket, so halt or retry clearing it disowns a connection. Closing and failure lead to retry,
 * whose counter lives in rt.connection and is reset by a successful open.
 */
package net.aldevel.pushsample

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log

import java.io.IOException
import java.time.Instant
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONObject

/**
 * Foreground service that holds the live connection, catches up over REST and posts notifications.
 * Its work runs on the runtime's dispatcher, one step at a time.
 */
class PushService : Service() {
    private lateinit var rt: PushRuntime
    /**
     * Lazy because rt is set only in onCreate, and the ping interval is read from rt.connection.
     */
    private val client by lazy { OkHttpClient.Builder().pingInterval(rt.connection.getLong("clientPingSeconds"), TimeUnit.SECONDS).build() }
    @Volatile private var socket: WebSocket? = null
    private var retry: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        rt = runtime()
        rt.service = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(1, Notification.Builder(this, "pushlab_service").setSmallIcon(android.R.drawable.stat_notify_sync).setContentTitle(getString(R.string.app_name)).build())
        rt.controlScope.launch {
            val config = rt.config() ?: return@launch stopSelf()
            // Recovery runs before connecting and with start set, so events left pending, and
            // blocked ones once notifications are allowed, are posted again. A failure here is
            // only logged, and the connection still starts.
            runCatching { rt.processing { post(config, true) } }.onFailure { Log.w("", "recover_failed type=${it::class.java.simpleName}") }
            // A repeated start command while a socket exists opens no second one.
            if (socket == null) connect(config)
        }
        return START_STICKY
    }

    override fun onDestroy() {
        halt()
        if (rt.service === this) rt.service = null
        super.onDestroy()
    }

    /** Closes the connection, cancels any retry, leaves the foreground and releases the wake lock. */
    fun halt() {
        retry?.cancel()
        retry = null
        socket?.close(1000, null)
        // With socket null, late callbacks of the closed socket fail the identity check in on and
        // are dropped.
        socket = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        rt.releaseLock()
        rt.connection.put("state", "stopped")
    }

    private fun connect(config: ReceiverConfig) {
        retry?.cancel()
        retry = null
        rt.connection.put("state", "connecting")
        socket = client.newWebSocket(request(config, "ws"), Listener(config))
    }

    /** A request for the topic's path on the push server, with the token as bearer. */
    private fun request(config: ReceiverConfig, path: String) =
        Request.Builder().url("${config.serverUrl}/${config.topic}/$path").header("Authorization", "Bearer ${config.token}").build()

    /** Runs a callback of the given socket on the dispatcher, unless that socket has been replaced or halted. */
    private fun on(webSocket: WebSocket, block: () -> Unit) {
        rt.controlScope.launch {
            if (webSocket === socket) runCatching(block).onFailure { Log.w("", "push_failed type=${it::class.java.simpleName}") }
        }
    }

    private inner class Listener(val config: ReceiverConfig) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = on(webSocket) {
            // Resetting backoffAttempt makes the next failure wait 1 s again.
            rt.connection.put("state", "connected").put("connectedAt", now()).put("backoffAttempt", 0)
            // Catch-up follows every open, each reconnect included, so messages missed while the
            // socket was down arrive over REST.
            catchup(config)
        }

        override fun onMessage(webSocket: WebSocket, text: String) = on(webSocket) {
            when (val wire = Protocol.wire(text)) {
                is Wire.Control -> Log.i("", "control event=${wire.event}")
                is Wire.Message -> receive(config, wire.receipt)
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Replying with close completes the closing handshake at once on the socket's thread;
            // only the retry waits for the dispatcher.
            webSocket.close(1000, null)
            on(webSocket) { retry(config, "closed $code") }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = on(webSocket) { retry(config, t::class.java.simpleName) }
    }

    /** Waits 1 s, doubling with each failed attempt up to 64 s, then connects again. */
    private fun retry(config: ReceiverConfig, failure: String) {
        socket?.cancel()
        socket = null
        val attempt = rt.connection.getInt("backoffAttempt") + 1
        // Worked example: attempt 1 waits 1000 ms and attempt 2 waits 2000 ms. Attempt 7 and every
        // later attempt wait 64000 ms, because the shift is capped at 6.
        val wait = 1000L shl minOf(attempt - 1, 6)
        rt.connection.put("state", "retrying").put("failure", failure).put("backoffAttempt", attempt).put("nextRetryAt", Instant.now().plusMillis(wait).toString())
        retry = rt.controlScope.launch {
            delay(wait)
            rt.connection.put("reconnectCount", rt.connection.getInt("reconnectCount") + 1).put("nextRetryAt", JSONObject.NULL)
            connect(config)
        }
    }

    private fun receive(config: ReceiverConfig, receipt: Receipt) = rt.processing {
        // The fault callback runs inside the storeLive transaction; FaultTest expects a throw
        // there to leave no receipt stored.
        rt.db.storeLive(config.profileId, receipt, config.generation, rt::generation) { rt.consumeFault("during_transaction", it) }
        rt.unconfirmed.add(receipt.apiId)
        rt.consumeFault("after_store_before_notify", receipt.envelope?.id)
        post(config, false)
    }

    private fun catchup(config: ReceiverConfig) {
        rt.catchupState = "running"
        rt.catchupError = null
        try {
            // A page of exactly PAGE rows may have more behind it, so the loop asks again. A
            // shorter page, an empty one included, ends catch-up.
            while (rt.processing { page(config) } == PAGE) Unit
            rt.catchupState = "done"
        } catch (e: Exception) {
            rt.catchupState = "failed"
            rt.catchupError = e.message ?: e::class.java.simpleName
        }
    }

    /** Reads and commits one page after the checkpoint; returns its row count. */
    private fun page(config: ReceiverConfig): Int {
        val since = rt.db.checkpoint(config.profileId, config.topic) ?: "all"
        client.newCall(request(config, "json?poll=1&since=$since&limit=$PAGE")).execute().use { response ->
            val rows = mutableListOf<Receipt>()
            var eof = false
            var cut = false
            // A failed status skips reading and leaves eof false, but storeRest still receives the
            // code. PushDbTest expects such a page to be refused with an exception.
            if (response.isSuccessful) try {
                val source = response.body!!.source()
                while (true) {
                    val line = source.readUtf8Line() ?: break
                    if (line.isNotBlank()) (Protocol.wire(line) as? Wire.Message)?.let { rows += it.receipt }
                }
                eof = true
            } catch (e: IOException) {
                // A read cut off mid-answer is passed on as cut instead of being thrown, and
                // rt.truncated records it.
                cut = true
                rt.truncated = true
            }
            // PushDbTest expects storeRest to commit only a complete page of this topic and of the
            // current generation, with at most 100 rows. Otherwise it throws, which ends the
            // catch-up loop as failed.
            rt.db.storeRest(config.profileId, config.topic, rows, config.generation, rt::generation, response.code, eof, cut)
            // Ids that came back over REST are confirmed, so live receipts covered by this page
            // leave rt.unconfirmed.
            rows.forEach { rt.unconfirmed.remove(it.apiId) }
            post(config, false)
            return rows.size
        }
    }

    /** Posts the pending events, and on start the blocked ones too once notifications are allowed. */
    private fun post(config: ReceiverConfig, start: Boolean) {
        val permissions = rt.permissions()
        val enabled = permissions.getBoolean("notificationsEnabled")
        val blocked = permissions.getBoolean("channelBlocked")
        for (event in rt.db.recoverable(config.profileId, config.topic, start && enabled && !blocked)) {
            val id = event.getString("eventId")
            val tag = event.getString("notificationTag")
            val attempt = now()
            // The fault is consumed before rt.gated is asked, so in FaultTest the armed point
            // already blocks the very event it was armed for.
            rt.consumeFault("notification_posting_disabled", id, tag)
            // The first matching reason wins: disabled notifications, then a blocked channel, then
            // a gated tag.
            val reason = if (!enabled) "notifications_disabled" else if (blocked) "channel_blocked" else if (rt.gated(tag)) "posting_disabled" else null
            if (reason != null) {
                rt.db.mark(config.profileId, config.topic, id, "blocked", reason, attempt)
                continue
            }
            val envelope = event.getJSONObject("envelope")
            // Posting again under the same tag and notificationId replaces a notification that is
            // still shown. An event notified but not yet marked, as with the
            // after_notify_before_mark_posted fault, therefore does not appear twice.
            rt.notifications.notify(tag, event.getInt("notificationId"), Notification.Builder(this, "pushlab_events").setSmallIcon(android.R.drawable.stat_notify_chat).setContentTitle(envelope.getString("title")).setContentText(envelope.getString("body")).build())
            rt.consumeFault("after_notify_before_mark_posted", id)
            rt.db.mark(config.profileId, config.topic, id, "posted", null, attempt)
        }
    }

    private companion object {
        const val PAGE = 100
    }
}
