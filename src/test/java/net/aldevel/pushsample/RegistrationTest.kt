/*
 * Covers registration through the screen against ManagementStub, a wrong enrollment code, and the
 * configure command's check on each value.
 */
package net.aldevel.pushsample

import java.util.UUID

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RegistrationTest : Lab() {
    @Test
    fun registersAndUnregistersThroughTheScreen() {
        val activity = open()
        val config = activity.register()
        // The push server address comes from the management answer, not from the screen.
        assertEquals(push.origin, config.serverUrl)
        assertEquals(management.origin, config.managementUrl)
        assertTrue(management.hasDevice(config.deviceId))
        // The round trip through UUID.fromString shows that profileId is in canonical lowercase
        // form.
        assertEquals(config.profileId, UUID.fromString(config.profileId).toString())
        await { activity.status().startsWith("장치: ${config.deviceId}\n서버: ${push.origin}\n") }

        activity.fields()[1].setText(management.enroll())
        activity.click("장치 등록")
        // While a config exists, a second registration is refused at once, and the config is left
        // as it was.
        assertEquals("기존 등록을 먼저 해제하세요.", activity.status())
        assertEquals(config, rt.config())

        activity.click("장치 등록 해제")
        await { activity.status() == "장치 등록이 필요합니다." }
        assertNull(rt.config())
        assertFalse(management.hasDevice(config.deviceId))
    }

    @Test
    fun unknownCodeFails() {
        val activity = open()
        activity.fields()[0].setText(management.origin)
        activity.fields()[1].setText("wrong")
        activity.click("장치 등록")
        // ManagementStub answers 403 for an unknown code, and the status then shows the failure
        // prefix.
        await { activity.status().startsWith("등록 실패: ") }
        assertNull(rt.config())
    }

    @Test
    fun configureRefusesBadValues() {
        val good = mapOf("serverUrl" to push.origin, "topic" to "topic_1", "profileId" to UUID.randomUUID().toString(), "token" to "token-1", "managementUrl" to management.origin, "deviceId" to "d", "deviceKey" to "k")
        // Each bad value alone is refused: a path, a query or user info in serverUrl, a slash in
        // topic, a topic of 65 characters, and a profileId that is not a UUID.
        val bad = listOf(
            "serverUrl" to "${push.origin}/path",
            "serverUrl" to "${push.origin}/?q=1",
            "serverUrl" to "http://user:pw@127.0.0.1:1",
            "topic" to "a/b",
            "topic" to "t".repeat(65),
            "profileId" to "not-a-uuid",
        )
        for ((key, value) in bad) {
            run("configure", good + (key to value))
            val last = diagnostics().getJSONArray("commands").let { it.getJSONObject(it.length() - 1) }
            assertEquals("$key=$value", "failed", last.getString("status"))
            // A refused configure leaves no config behind, not even a partial one.
            assertNull(rt.config())
        }
        run("configure", good)
        assertEquals("topic_1", rt.config()!!.topic)
    }
}
