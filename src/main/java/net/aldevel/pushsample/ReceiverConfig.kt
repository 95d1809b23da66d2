/*
 * Immutable bundle of server and management URLs, topic, profile, generation, token and device
 * credentials.
 */
package net.aldevel.pushsample

data class ReceiverConfig(
    val serverUrl: String,
    val topic: String,
    val profileId: String,
    val generation: Long,
    val token: String,
    val managementUrl: String,
    val deviceId: String,
    val deviceKey: String,
)
