/*
 * Turns raw text into Envelope and Wire values. wire splits a push-server frame into a control
 * event or a message receipt. envelope, which also reads text back from PushDb, accepts only an
 * object with exactly the nine fields.
 */
package net.aldevel.pushsample

import org.json.JSONObject

/** Wire and storage formats shared by the service and PushDb. */
internal object Protocol {
    private val fields = listOf("schemaVersion", "id", "appId", "deviceId", "senderId", "reason", "title", "body", "sentAt")

    /** A JSON string literal, quotes included. */
    fun quote(value: String): String = JSONObject.quote(value)

    /** One notification tag per event; it is stored in events.notificationTag. */
    fun tag(profile: String, topic: String, eventId: String) = "$profile/$topic/$eventId"

    /** Parses an envelope strictly: exactly the nine fields, schemaVersion an Int and the others strings. */
    fun envelope(raw: String): Envelope {
        val o = StrictJson.objectValue(raw)
        // Comparing the key sets makes a missing field and an extra field fail alike.
        require(o.keys().asSequence().toSet() == fields.toSet()) { "envelope 필드 오류" }
        val version = o.get("schemaVersion")
        // A quoted "1" and a fractional 1.5 are not Long values, so both fail here, as
        // ProtocolTest expects.
        require(version is Long && version in Int.MIN_VALUE..Int.MAX_VALUE) { "schemaVersion 오류" }
        // drop(1) skips schemaVersion, so text[0] is id and text[7] is sentAt, in the order the
        // Envelope constructor takes them.
        val text = fields.drop(1).map { o.get(it) as? String ?: error("$it 형식 오류") }
        return Envelope(version.toInt(), text[0], text[1], text[2], text[3], text[4], text[5], text[6], text[7])
    }

    /** Reads back the compact text that PushDb keeps in its envelope column. */
    fun storedEnvelope(text: String): Envelope = envelope(text)

    /** One frame of the push server, a WebSocket frame or a line of a poll answer. */
    fun wire(frame: String): Wire {
        val o = StrictJson.objectValue(frame)
        val event = o.getString("event")
        if (event != "message") return Wire.Control(event)
        val raw = o.getString("message")
        // A payload that fails to parse still yields a Receipt that keeps the raw text, a null
        // envelope and the error, so it can be stored as quarantined instead of being lost.
        val parsed = runCatching { envelope(raw) }
        val error = parsed.exceptionOrNull()?.let { it.message ?: it::class.java.simpleName }
        return Wire.Message(Receipt(o.getString("id"), o.getString("topic"), o.getLong("time"), raw, parsed.getOrNull(), error))
    }
}
