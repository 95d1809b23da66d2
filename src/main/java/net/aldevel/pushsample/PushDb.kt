/*
 * Stores push receipts that arrive live or from REST pages in SQLite, and decides for each one
 * whether it is new, a duplicate, or a content conflict with an earlier receipt. New receipts
 * whose disposition is accepted also create a pending notification event. storeLive and storeRest
 * wrap the shared save step in a transaction that checks the caller's configuration generation
 * before and after writing, so a generation change in between rolls the writes back. storeRest
 * also advances a per-topic checkpoint when a page is non-empty. recoverable and mark read and
 * update events afterwards, and snapshot dumps every table plus derived counts as JSON.
 */
package net.aldevel.pushsample

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import java.time.Instant

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Canonical receipt, event, conflict, checkpoint and diagnostic tables. */
class PushDb(context: Context, name: String = "pushlab.db") : SQLiteOpenHelper(context, name, null, 1) {
    /** Fail explicitly; no schema migration is supported. */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int): Nothing = error("미지원 DB migration")

    /**
     * Receipts are unique per profile, topic and apiId, while events are keyed by eventId, so
     * different apiIds carrying the same event id map to one event key.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE receipts(profileId TEXT,topic TEXT,apiId TEXT,eventId TEXT,source TEXT,receivedAt TEXT,status TEXT,raw TEXT,envelope TEXT,error TEXT,PRIMARY KEY(profileId,topic,apiId))")
        db.execSQL("CREATE TABLE events(profileId TEXT,topic TEXT,eventId TEXT,envelope TEXT,state TEXT,notificationTag TEXT,notificationId INTEGER,storedAt TEXT,notifyAttemptAt TEXT,postedAt TEXT,blockedReason TEXT,PRIMARY KEY(profileId,topic,eventId))")
        // raw is part of this key, so each distinct conflicting payload for an apiId is kept once,
        // and an exact repeat is dropped by INSERT OR IGNORE.
        db.execSQL("CREATE TABLE conflicts(profileId TEXT,topic TEXT,apiId TEXT,eventId TEXT,source TEXT,receivedAt TEXT,status TEXT,raw TEXT,error TEXT,PRIMARY KEY(profileId,topic,apiId,raw))")
        // One row per profile and topic, overwritten on each commit.
        db.execSQL("CREATE TABLE checkpoints(profileId TEXT,topic TEXT,apiId TEXT,committedAt TEXT,configGeneration INTEGER,PRIMARY KEY(profileId,topic))")
        db.execSQL("CREATE TABLE counters(name TEXT PRIMARY KEY,value INTEGER NOT NULL)")
    }

    /**
     * The INSERT OR IGNORE creates the row at 0 on first use and the UPDATE adds one, so a new
     * name ends at 1.
     */
    private fun count(name: String) {
        writableDatabase.execSQL("INSERT OR IGNORE INTO counters VALUES (?,0)", arrayOf(name))
        writableDatabase.execSQL("UPDATE counters SET value=value+1 WHERE name=?", arrayOf(name))
    }

    /**
     * Null covers both no row and an SQL NULL value; use closes the cursor even on exceptions.
     */
    private fun scalar(sql: String, args: Array<String?> = emptyArray()): String? =
        readableDatabase.rawQuery(sql, args).use { cursor -> if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getString(0) else null }

    /** Return the committed checkpoint for a topic. */
    fun checkpoint(profile: String, topic: String): String? =
        scalar("SELECT apiId FROM checkpoints WHERE profileId=? AND topic=?", arrayOf(profile, topic))

    private fun conflict(profile: String, r: Receipt, source: String, reason: String) {
        // eventId is null when the receipt carries no envelope.
        writableDatabase.execSQL("INSERT OR IGNORE INTO conflicts VALUES (?,?,?,?,?,?,?,?,?)", arrayOf(profile, r.topic, r.apiId, r.envelope?.id, source, now(), "conflict", r.raw, reason))
    }

    /**
     * afterFirstWrite runs on every path, with the envelope id or null, before any event row is
     * inserted.
     */
    private fun save(profile: String, r: Receipt, source: String, afterFirstWrite: (String?) -> Unit) {
        count("received")
        val key = arrayOf(profile, r.topic, r.apiId)
        val previous = readableDatabase.rawQuery("SELECT raw,envelope FROM receipts WHERE profileId=? AND topic=? AND apiId=?", key).use { c ->
            if (c.moveToFirst()) c.getString(0) to if (c.isNull(1)) null else Protocol.storedEnvelope(c.getString(1)) else null
        }
        if (previous != null) {
            // With an envelope, only the parsed envelopes are compared, so differing raw text with
            // an equal envelope counts as a duplicate; with no envelope, raw text must match
            // exactly.
            val identical = r.envelope?.let { it == previous.second } ?: (previous.first == r.raw)
            if (identical) count("duplicateReceipt") else conflict(profile, r, source, "같은 API id의 내용 충돌")
            // Duplicates and conflicts leave the receipts and events rows untouched.
            afterFirstWrite(r.envelope?.id)
            return
        }
        val envelope = r.envelope
        // An event already stored under the same id is passed to disposition alongside the new
        // envelope.
        val storedEvent = envelope?.let { scalar("SELECT envelope FROM events WHERE profileId=? AND topic=? AND eventId=?", arrayOf(profile, r.topic, it.id)) }?.let(Protocol::storedEnvelope)
        val disposition = disposition(storedEvent, envelope)
        // The status is the enum name lowercased, and snapshot counts the values "conflict" and
        // "quarantined".
        val status = disposition.name.lowercase()
        writableDatabase.execSQL("INSERT INTO receipts VALUES (?,?,?,?,?,?,?,?,?,?)", arrayOf(profile, r.topic, r.apiId, envelope?.id, source, now(), status, r.raw, envelope?.compact(), r.error))
        afterFirstWrite(envelope?.id)
        // New events start pending with notificationId 1 and no attempt, post time or blocked
        // reason.
        if (disposition == Disposition.ACCEPTED && envelope != null) writableDatabase.execSQL(
            "INSERT INTO events VALUES (?,?,?,?,?,?,?,?,?,?,?)",
            arrayOf(profile, r.topic, envelope.id, envelope.compact(), "pending", Protocol.tag(profile, r.topic, envelope.id), 1, now(), null, null, null),
        )
    }

    /**
     * Store one live receipt in a transaction fenced by the configuration generation.
     */
    fun storeLive(profile: String, receipt: Receipt, generation: Long, currentGeneration: () -> Long, afterFirstWrite: (String?) -> Unit = {}) {
        // Checked before opening a transaction, so a stale caller writes nothing.
        require(generation == currentGeneration()) { "이전 설정 세대" }
        writableDatabase.beginTransaction()
        try {
            save(profile, receipt, "live", afterFirstWrite)
            // A throw here skips setTransactionSuccessful, so endTransaction rolls back the
            // receipt, event and counter writes that save made.
            require(generation == currentGeneration()) { "이전 설정 세대" }
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
    }

    /**
     * Commit one validated, complete page together with its checkpoint.
     * A stale generation, HTTP failure or truncation is rejected.
     */
    fun storeRest(
        profile: String,
        topic: String,
        rows: List<Receipt>,
        generation: Long,
        currentGeneration: () -> Long,
        httpCode: Int = 200,
        eof: Boolean = true,
        truncated: Boolean = false,
        afterFirstWrite: (String?) -> Unit = {},
    ): String? {
        require(generation == currentGeneration()) { "이전 설정 세대" }
        // The page is rejected before any write unless it is a 2xx response, complete and not
        // truncated.
        require(httpCode in 200..299 && eof && !truncated) { "불완전 REST 응답" }
        // Every row must belong to the topic that keys the checkpoint.
        require(rows.size <= 100 && rows.all { it.topic == topic }) { "backlog/topic 제한" }
        writableDatabase.beginTransaction()
        return try {
            rows.forEach { save(profile, it, "rest", afterFirstWrite) }
            // The requires above leave two null cases: an empty page, or a generation that changed
            // during the writes, which the next require turns into a rollback.
            val checkpoint = safeCheckpoint(rows, rows.size, httpCode, eof, truncated, generation, currentGeneration())
            // Re-check stale fencing immediately before making checkpoint visible.
            require(generation == currentGeneration()) { "이전 설정 세대" }
            checkpoint?.let {
                // The checkpoint is the last row's apiId; a page ending in apiId "a100" stores
                // "a100" and replaces the earlier value.
                writableDatabase.execSQL(
                    "INSERT OR REPLACE INTO checkpoints VALUES (?,?,?,?,?)",
                    arrayOf(profile, topic, it, now(), generation),
                )
            }
            writableDatabase.setTransactionSuccessful()
            // An empty page commits nothing and returns null.
            checkpoint
        } finally {
            writableDatabase.endTransaction()
        }
    }

    /**
     * Integer columns become Long, NULL becomes JSONObject.NULL, other columns become strings, and
     * the envelope column is parsed into a nested JSON object.
     */
    private fun query(sql: String, args: Array<String?> = emptyArray()): JSONArray = JSONArray().also { rows ->
        readableDatabase.rawQuery(sql, args).use { c -> while (c.moveToNext()) rows.put(JSONObject().apply { c.columnNames.forEachIndexed { i, name -> put(name, if (c.isNull(i)) JSONObject.NULL else if (name == "envelope") JSONObject(c.getString(i)) else if (c.getType(i) == android.database.Cursor.FIELD_TYPE_INTEGER) c.getLong(i) else c.getString(i)) } }) }
    }

    /**
     * With no profile, every event is returned; with a profile, topic must be non-null or !!
     * throws.
     */
    fun events(profile: String? = null, topic: String? = null): JSONArray = if (profile == null) query("SELECT * FROM events ORDER BY storedAt,eventId") else query("SELECT * FROM events WHERE profileId=? AND topic=? ORDER BY storedAt,eventId", arrayOf(profile, topic!!))

    /** Return stored events that are still pending, and blocked ones when requested. */
    fun recoverable(profile: String, topic: String, includeBlocked: Boolean): List<JSONObject> = events(profile, topic).let { array -> (0 until array.length()).map { array.getJSONObject(it) } }.filter { it.getString("state") == "pending" || includeBlocked && it.getString("state") == "blocked" }

    /** Record an outcome only for the exact durable event identity. */
    fun mark(profile: String, topic: String, id: String, state: String, reason: String? = null, attemptedAt: String? = null) {
        // Any other state throws IllegalArgumentException before touching the table.
        require(state in setOf("pending", "blocked", "posted"))
        // blockedReason is overwritten, so null clears it. COALESCE keeps the earlier attempt time
        // when attemptedAt is null. postedAt is set only for "posted" and cleared otherwise. An
        // unknown id updates no rows and raises no error.
        writableDatabase.execSQL("UPDATE events SET state=?,blockedReason=?,notifyAttemptAt=COALESCE(?,notifyAttemptAt),postedAt=? WHERE profileId=? AND topic=? AND eventId=?", arrayOf(state, reason, attemptedAt, if (state == "posted") now() else null, profile, topic, id))
    }

    /** Read every persisted table inside one transaction. */
    @Throws(JSONException::class)
    fun snapshot(): JSONObject = readableDatabase.run {
        // Every read below runs in one transaction, so the counts and rows reflect the same state;
        // no write is made, so no commit is needed.
        beginTransaction()
        try {
            // The receipt listing omits the envelope column, and conflict rows are appended after
            // the receipts with status "conflict".
            val receipts = query("SELECT profileId,topic,apiId,eventId,source,receivedAt,status,raw,error FROM receipts ORDER BY receivedAt,apiId")
            val conflictRows = query("SELECT * FROM conflicts ORDER BY receivedAt")
            for (i in 0 until conflictRows.length()) receipts.put(conflictRows.getJSONObject(i))
            val counters = JSONObject().apply {
                // A counter that has never been incremented has no row, so it reads as 0.
                listOf("received", "duplicateReceipt").forEach { name -> put(name, scalar("SELECT value FROM counters WHERE name=?", arrayOf(name))?.toLong() ?: 0L) }
                put("receipt", scalar("SELECT COUNT(*) FROM receipts")!!.toLong())
                put("event", scalar("SELECT COUNT(*) FROM events")!!.toLong())
                // The conflict count adds receipts with status conflict to the rows of the
                // conflicts table.
                put("conflict", scalar("SELECT (SELECT COUNT(*) FROM receipts WHERE status='conflict')+(SELECT COUNT(*) FROM conflicts)")!!.toLong())
                put("quarantined", scalar("SELECT COUNT(*) FROM receipts WHERE status='quarantined'")!!.toLong())
                listOf("posted", "blocked").forEach { state -> put(state, scalar("SELECT COUNT(*) FROM events WHERE state=?", arrayOf(state))!!.toLong()) }
            }
            // events() with no arguments lists events for every profile.
            JSONObject().put("receipts", receipts).put("events", events()).put("counters", counters).put("checkpoints", query("SELECT * FROM checkpoints"))
        } finally {
            endTransaction()
        }
    }
}

/** Current UTC timestamp in ISO-8601 form. */
fun now(): String = Instant.now().toString()

/**
 * org.json's put removes a key when given null, so JSONObject.NULL is used instead to keep the key
 * with an explicit null.
 */
fun jsonNull(value: Any?): Any = value ?: JSONObject.NULL

/** The last row's apiId when the page is complete and current; null when there is none or it is not safe. */
fun safeCheckpoint(rows: List<Receipt>, count: Int, httpCode: Int, eof: Boolean, truncated: Boolean, generation: Long, currentGeneration: Long): String? =
    if (rows.isEmpty() || count != rows.size || httpCode !in 200..299 || !eof || truncated || generation != currentGeneration) null else rows.last().apiId
