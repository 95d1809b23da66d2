/*
 * Record of one raw payload with its topic, time, optional Envelope and error.
 */
package net.aldevel.pushsample

data class Receipt(
    val apiId: String,
    val topic: String,
    val apiTime: Long,
    val raw: String,
    val envelope: Envelope?,
    val error: String?,
)
