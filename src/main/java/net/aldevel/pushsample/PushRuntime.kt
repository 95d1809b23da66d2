/*
 * Keeps one process-wide state for a push receiver: saved settings in the "receiver" preferences,
 * debug fault switches in the "debug" preferences, and in-memory connection, catch-up and
 * wake-lock counters. Control commands are queued on one processing thread. Each command is logged
 * in a capped history in preferences and is followed by a diagnostics export to an atomic file.
 * processing() runs work under a time-limited wake lock. consumeFault() and gated() let debug
 * builds crash or block notifications at named points.
 */
package net.aldevel.pushsample

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import android.util.AtomicFile
import android.util.Log

import java.io.File
import java.util.UUID
import java.util.concurrent.Executors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

import okhttp3.HttpUrl.Companion.toHttpUrl

import org.json.JSONArray
import org.json.JSONObject

class PushRuntime(val context: Context) {
  /**
   * A single thread backs controlScope, and the command coroutines never suspend, so commands run
   * one after another in the order they were launched.
   */
  val dispatcher =
      Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "PushLab-processing")
      }.asCoroutineDispatcher()
  /**
   * SupervisorJob keeps the scope usable if one launched coroutine fails.
   */
  val controlScope = CoroutineScope(SupervisorJob() + dispatcher)
  val db = PushDb(context)
  private val prefs = context.getSharedPreferences("receiver", Context.MODE_PRIVATE)
  private val debug = context.getSharedPreferences("debug", Context.MODE_PRIVATE)
  val notifications = context.getSystemService(NotificationManager::class.java)
  val power = context.getSystemService(PowerManager::class.java)
  var service: PushService? = null
  /**
   * Holds the live connection status. stop() and a failed "start" change it in place, and export()
   * writes out a copy.
   */
  var connection =
      JSONObject()
          .put("state", "stopped")
          .put("connectedAt", JSONObject.NULL)
          .put("reconnectCount", 0)
          .put("failure", JSONObject.NULL)
          .put("backoffAttempt", 0)
          .put("nextRetryAt", JSONObject.NULL)
          .put("clientPingSeconds", 180)
          .put("serverPingSeconds", JSONObject.NULL)
  var catchupState = "idle"
  var catchupError: String? = null
  var truncated = false
  /**
   * A linked set keeps insertion order and drops duplicates. It is emptied by "configure" and
   * "clear", and exported as unconfirmedLiveApiIds.
   */
  val unconfirmed = linkedSetOf<String>()
  private val lock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PushLab:processing")
  private var acquireCount = 0L
  private var releaseCount = 0L
  private var timeoutCount = 0L
  private var totalHeldMs = 0L
  private var lastAcquire: Long? = null
  private var lastRelease: Long? = null

  init {
    // With reference counting off, one release() frees the lock however many acquire() calls came
    // before it.
    lock.setReferenceCounted(false)
    channels()
  }

  fun channels() {
    notifications.createNotificationChannel(
        NotificationChannel("pushlab_service", "", NotificationManager.IMPORTANCE_LOW))
    notifications.createNotificationChannel(
        NotificationChannel("pushlab_events", "", NotificationManager.IMPORTANCE_DEFAULT))
  }

  /**
   * The key is absent until the first successful "configure", so this reads 0 until then; each
   * configure adds one.
   */
  fun generation() = prefs.getLong("generation", 0)

  /**
   * Returns null only when no server URL is stored; every other field falls back to an empty
   * string.
   */
  fun config(): ReceiverConfig? {
    val server = prefs.getString("serverUrl", null) ?: return null
    return ReceiverConfig(
        server,
        prefs.getString("topic", "")!!,
        prefs.getString("profileId", "")!!,
        generation(),
        prefs.getString("token", "")!!,
        prefs.getString("managementUrl", "")!!,
        prefs.getString("deviceId", "")!!,
        prefs.getString("deviceKey", "")!!,
    )
  }

  // Runs the block under a 30 s wake lock; a lock that expired on its own counts as a timeout.
  fun <T> processing(block: () -> T): T {
    // Nesting is refused because the inner call's release would also free the outer caller's
    // non-counted lock.
    check(!lock.isHeld) { "중첩 wake lock" }
    val started = SystemClock.elapsedRealtime()
    lastAcquire = started
    acquireCount++
    lock.acquire(30_000L)
    try {
      return block()
    } finally {
      val ended = SystemClock.elapsedRealtime()
      lastRelease = ended
      totalHeldMs += ended - started
      // If the block outlived the 30 s timeout, the lock is already gone and this counts as a
      // timeout. totalHeldMs still adds the full block time, so a 45 s block adds 45000.
      if (lock.isHeld) lock.release() else timeoutCount++
      releaseCount++
      Log.i("", "processing_release heldMs=${ended - started}")
    }
  }

  /**
   * Frees the lock without touching the acquire, release or timeout counters.
   */
  fun releaseLock() {
    if (lock.isHeld) lock.release()
  }

  fun permissions(): JSONObject =
      JSONObject()
          .put("notificationsEnabled", notifications.areNotificationsEnabled())
          .put(
              "channelBlocked",
              notifications.getNotificationChannel("pushlab_events")?.importance ==
                  NotificationManager.IMPORTANCE_NONE)
          .put("ignoringBatteryOptimizations", power.isIgnoringBatteryOptimizations(context.packageName))

  /**
   * Fires only in debug builds, for a non-null eventId, when this point is armed and the stored
   * target is absent or equal to eventId.
   */
  fun consumeFault(point: String, eventId: String?, tag: String? = null): Boolean {
    if (!BuildConfig.DEBUG || eventId == null || debug.getString("armedPoint", null) != point) {
      return false
    }
    val target = debug.getString("targetEventId", null)
    if (target != null && target != eventId) return false
    // The point is disarmed and recorded with a synchronous commit. This happens before the
    // process may be killed, so the same fault does not fire again after a restart.
    debug.edit()
        .remove("armedPoint")
        .remove("targetEventId")
        .putString("consumedPoint", point)
        .putString("consumedAt", now())
        .apply {
          if (tag != null) {
            putString("gatedTag", tag)
          }
        }
        .commit()
    Log.i("", "fault_consumed point=$point eventId=$eventId")
    // Every other point ends the process; the throw runs only if killProcess returns. The
    // posting-disabled point stores its tag for gated() and returns true.
    if (point != "notification_posting_disabled") {
      Process.killProcess(Process.myPid())
      throw IllegalStateException("fault kill returned")
    }
    return true
  }

  /**
   * True only in debug builds while the tag stored by consumeFault matches; the "fault" and
   * "clear" commands remove it.
   */
  fun gated(tag: String) = BuildConfig.DEBUG && debug.getString("gatedTag", null) == tag

  /**
   * Halts and stops the service and resets the connection and catch-up state; stored settings are
   * kept.
   */
  private fun stop() {
    service?.halt()
    context.stopService(Intent(context, PushService::class.java))
    connection.put("state", "stopped").put("nextRetryAt", JSONObject.NULL)
    catchupState = "idle"
  }

  /**
   * The record is added to the history before the command runs, so failed commands are logged too.
   * done runs on the processing thread after the history is saved and the export is tried.
   */
  fun command(command: String, extras: Map<String, String> = emptyMap(), done: (() -> Unit)? = null) {
    controlScope.launch {
      val commands = JSONArray(prefs.getString("commands", "[]"))
      // Ids keep growing from the stored counter, and trimming never resets it.
      val commandId = prefs.getLong("commandId", 0) + 1
      val record = JSONObject()
          .put("command", command)
          .put("commandId", commandId)
          .put("receivedAt", now())
          .put("completedAt", JSONObject.NULL)
          .put("status", "running")
          .put("error", JSONObject.NULL)
      commands.put(record)
      try {
        when (command) {
          "configure" -> {
            val url = (extras["serverUrl"] ?: error("serverUrl 누락")).toHttpUrl()
            // The server must be an http(s) URL with no credentials, query or fragment, and with
            // the root path only.
            require(
                url.username.isEmpty() && url.password.isEmpty() &&
                    url.query == null && url.fragment == null,
            ) { "인증/쿼리 URL 금지" }
            require(url.encodedPath == "/") { "" }
            val topic = extras["topic"] ?: error("")
            require(Regex("[A-Za-z0-9_-]{1,64}").matches(topic)) { "" }
            val profileId = extras["profileId"] ?: error("profileId 누락")
            // The input must be the canonical hyphenated UUID, in any case. For example,
            // "1-1-1-1-1" parses but prints padded, so the check fails.
            require(UUID.fromString(profileId).toString() == profileId.lowercase()) { "" }
            val current = config()
            require(
                current == null ||
                    current.serverUrl == url.toString().trimEnd('/') ||
                    current.profileId != profileId,
            ) { "다른 서버에는 새 profileId 필요" }
            val token = extras["token"] ?: error("수신 토큰 누락")
            require(Regex("[A-Za-z0-9_-]{1,128}").matches(token)) { "수신 토큰 오류" }
            val managementUrl = extras["managementUrl"] ?: error("관리 주소 누락")
            val management = managementUrl.toHttpUrl()
            require(
                management.encodedPath == "/" && management.username.isEmpty() &&
                    management.password.isEmpty() && management.query == null &&
                    management.fragment == null,
            )
            // The running service is stopped before the new settings and the bumped generation are
            // written.
            stop()
            prefs.edit()
                .putString("token", token)
                .putString("managementUrl", management.toString().trimEnd('/'))
                .putString("deviceId", extras["deviceId"])
                .putString("deviceKey", extras["deviceKey"])
                .putString("serverUrl", url.toString().trimEnd('/'))
                .putString("topic", topic)
                .putString("profileId", profileId)
                .putLong("generation", generation() + 1)
                .commit()
            unconfirmed.clear()
            catchupError = null
            truncated = false
          }
          "start" -> {
            require(config() != null) { "연결 설정 필요" }
            context.startForegroundService(Intent(context, PushService::class.java))
          }
          "stop" -> stop()
          "clear" -> {
            stop()
            notifications.cancelAll()
            // The database is closed before its file is deleted; then both preference files are
            // wiped.
            db.close()
            context.deleteDatabase("pushlab.db")
            prefs.edit().clear().commit()
            debug.edit().clear().commit()
            unconfirmed.clear()
            catchupError = null
            truncated = false
          }
          "fault" -> {
            // "none" only disarms. Any point given also clears gatedTag, so notification posting
            // is turned back on.
            require(BuildConfig.DEBUG)
            val point = extras["point"] ?: error("")
            require(
                point in setOf(
                    "none", "during_transaction", "after_store_before_notify",
                    "after_notify_before_mark_posted", "notification_posting_disabled")) { "fault point 오류" }
            val target = extras["eventId"]
            require(target == null || target.isNotEmpty()) { "빈 fault eventId" }
            val editor = debug.edit().remove("armedPoint").remove("targetEventId").remove("gatedTag")
            if (point != "none") {
              editor.putString("armedPoint", point)
              if (target != null) editor.putString("targetEventId", target)
            }
            editor.commit()
          }
          "export" -> Unit
          else -> error("")
        }
        record.put("status", "completed")
      } catch (error: Exception) {
        // Only the exception class name is stored; the message is replaced by a fixed text.
        record.put("status", "failed").put("error", "${error::class.java.simpleName}: 명령 처리 실패")
        if (command == "start") {
          connection.put("state", "start_failed").put("failure", error::class.java.simpleName)
        }
        Log.w("", "command_failed command=$command type=${error::class.java.simpleName}")
      } finally {
        record.put("completedAt", now())
        // The list includes the current record, already updated with its completion time.
        val records = (0 until commands.length()).map { commands.getJSONObject(it) }
        // Keep the last 80 regular commands and the last 20 exports, in their original order.
        val keep = (records.filterNot { it.getString("command") == "export" }.takeLast(80) +
            records.filter { it.getString("command") == "export" }.takeLast(20))
            .map { it.getLong("commandId") }.toSet()
        val limited = JSONArray()
        records.filter { it.getLong("commandId") in keep }.forEach(limited::put)
        prefs.edit().putString("commands", limited.toString()).putLong("commandId", commandId).commit()
        Log.i("", "command_complete command=$command commandId=$commandId status=${record.getString("status")}")
        // An export failure is only logged, so done still runs.
        runCatching { export() }.onFailure {
          Log.e("", "export_failed type=${it::class.java.simpleName}")
        }
        done?.invoke()
      }
    }
  }

  /**
   * Builds the snapshot from the database and adds the checkpoint for the current profile and
   * topic, or a placeholder with null ids. It then adds live in-memory state, saves the whole JSON
   * to diagnostics.json and returns it.
   */
  fun export(): JSONObject {
    val current = config()
    val snapshot = db.snapshot()
    val checkpoints = snapshot.getJSONArray("checkpoints")
    val located =
        (0 until checkpoints.length()).map(checkpoints::getJSONObject).firstOrNull {
          // With no config, both sides compare against null, so no stored checkpoint matches and
          // the placeholder is used.
          it.getString("profileId") == current?.profileId && it.getString("topic") == current?.topic
        } ?: JSONObject()
            .put("apiId", JSONObject.NULL)
            .put("committedAt", JSONObject.NULL)
            .put("configGeneration", generation())
    located
        .put("profileId", jsonNull(current?.profileId))
        .put("topic", jsonNull(current?.topic))
        .put("catchupState", catchupState)
        .put("lastError", jsonNull(catchupError))
        .put("truncated", truncated)
        .put("unconfirmedLiveApiIds", JSONArray(unconfirmed.toList()))
    // The full checkpoint list is replaced by the single located checkpoint under "checkpoint".
    snapshot.remove("checkpoints")
    snapshot
        .put("schemaVersion", 1)
        .put("exportedAt", now())
        .put("configGeneration", generation())
        .put("profileId", jsonNull(current?.profileId))
        .put("topic", jsonNull(current?.topic))
        .put("commands", JSONArray(prefs.getString("commands", "[]")))
        .put("checkpoint", located)
        .put("connection", JSONObject(connection.toString()))
        .put("permissions", permissions())
        .put("wakeLock", JSONObject()
            .put("held", lock.isHeld)
            .put("acquireCount", acquireCount)
            .put("releaseCount", releaseCount)
            .put("timeoutCount", timeoutCount)
            .put("totalHeldMs", totalHeldMs)
            .put("lastAcquireElapsedMs", jsonNull(lastAcquire))
            .put("lastReleaseElapsedMs", jsonNull(lastRelease)))
        .put(
            "fault",
            JSONObject()
                .put("armedPoint", jsonNull(debug.getString("armedPoint", null)))
                .put("targetEventId", jsonNull(debug.getString("targetEventId", null)))
                .put("consumedPoint", jsonNull(debug.getString("consumedPoint", null)))
                .put("consumedAt", jsonNull(debug.getString("consumedAt", null)))
                .put("notificationPostingEnabled", debug.getString("gatedTag", null) == null),
        )
    // AtomicFile writes to a temporary file first, so readers see either the previous or the new
    // diagnostics. failWrite discards a partial write before the error is rethrown.
    val file = AtomicFile(File(context.filesDir, "diagnostics.json"))
    val output = file.startWrite()
    try {
      output.write(snapshot.toString().toByteArray(Charsets.UTF_8))
      file.finishWrite(output)
    } catch (error: Exception) {
      file.failWrite(output)
      throw error
    }
    return snapshot
  }
}

/** Return the process-wide runtime instance regardless of the callback-specific context wrapper. */
fun Context.runtime(): PushRuntime = (applicationContext as PushApp).runtime
