package net.aldevel.pushsample

import java.time.Instant

import org.json.JSONObject

/** Current UTC timestamp in ISO-8601 form. */
fun now(): String = Instant.now().toString()

/**
 * Mapping null to JSONObject.NULL keeps the key, where put with null would remove it.
 */
fun jsonNull(value: Any?): Any = value ?: JSONObject.NULL
