package net.aldevel.pushsample

import java.time.Instant

import org.json.JSONObject

/** Current UTC timestamp in ISO-8601 form. */
fun now(): String = Instant.now().toString()

/**
 * Mapping null to JSONObject.NULL keeps the key, where put with null would remove it.
 */
fun jsonNull(value: Any?): Any = value ?: JSONObject.NULL

/** The last row's apiId when the page is complete and current; null when there is none or it is not safe. */
fun safeCheckpoint(rows: List<Receipt>, count: Int, httpCode: Int, eof: Boolean, truncated: Boolean, generation: Long, currentGeneration: Long): String? =
    if (rows.isEmpty() || count != rows.size || httpCode !in 200..299 || !eof || truncated || generation != currentGeneration) null else rows.last().apiId
