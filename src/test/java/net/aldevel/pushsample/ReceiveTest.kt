/*
 * Runs the receive paths end to end through the real service and PushStub: a live post, catch-up
 * of messages published while stopped, repeated and malformed payloads, reconnect backoff, and an
 * event blocked while notifications were off.
 */
package net.aldevel.pushsample

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ReceiveTest : Lab() {
    private fun events() = rt.db.events().let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /**
     * posted needs both the stored state and a notification that is actually shown under the
     * event's tag.
     */
    private fun posted(eventId: String) = events().single { it.getString("eventId") == eventId }.let {
        it.getString("state") == "posted" && shadowOf(rt.notifications).getNotification(it.getString("notificationTag"), 1) != null
    }

    @Test
    fun liveEnvelopeIsStoredPostedAndListed() {
        val activity = open()
        activity.register()
        activity.start()
        publish(envelope("e1", "첫 알림"))
        await { events().size == 1 && posted("e1") }
        val notification = shadowOf(rt.notifications).allNotifications.single { it.channelId == "pushlab_events" }
        assertEquals("첫 알림", shadowOf(notification).contentTitle)
        activity.click("상태 새로고침")
        await { activity.status().contains("상태: connected\n") && activity.status().contains("첫 알림 (posted)\n본문 e1") }
    }

    @Test
    fun stoppedMessagesArriveByCatchup() {
        val activity = open()
        activity.register()
        activity.start()
        activity.click("수신 중지")
        // Zero readers shows the socket is closed, so the next three messages can arrive only by
        // catch-up.
        await { push.readers(rt.config()!!.topic) == 0 && activity.status().contains("상태: stopped\n") }
        val last = (1..3).map { publish(envelope("e$it")) }.last()
        activity.start()
        await { events().size == 3 && (1..3).all { posted("e$it") } }
        assertEquals(last, rt.db.checkpoint(rt.config()!!.profileId, rt.config()!!.topic))
    }

    @Test
    fun repeatedAndMalformedPayloadsAreTold() {
        val activity = open()
        activity.register()
        activity.start()
        publish(envelope("e1"))
        publish(envelope("e1"))
        // This payload parses as JSON but lacks eight of the nine fields, so it is quarantined and
        // makes no event.
        publish("{\"schemaVersion\":1}")
        publish(envelope("e2"))
        await { events().size == 2 }
        activity.click("상태 새로고침")
        await { activity.status().contains("수신 저장: 2건") }
        val counters = diagnostics().getJSONObject("counters")
        // There are four receipts, one per publish, but only e1 and e2 become events, because the
        // second e1 is a duplicate.
        assertEquals(4L, counters.getLong("receipt"))
        assertEquals(1L, counters.getLong("quarantined"))
        assertEquals(listOf("accepted", "duplicate", "quarantined", "accepted"), diagnostics().getJSONArray("receipts").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("status") } })
        // All four arrived live after catch-up had finished, and no later page has confirmed them.
        assertEquals(4, diagnostics().getJSONObject("checkpoint").getJSONArray("unconfirmedLiveApiIds").length())
    }

    @Test
    fun lostConnectionIsRetriedWithGrowingDelay() {
        val activity = open()
        val config = activity.register()
        activity.start()
        // Removing the topic on PushStub drops the socket, and the test expects reconnects to keep
        // failing, so backoffAttempt grows.
        push.unregister(config.topic)
        // With waits of 1 s and then 2 s, backoffAttempt reaches 2 soon after the first reconnect
        // fails, well within the await limit.
        await { run("export"); diagnostics().getJSONObject("connection").let { it.getInt("reconnectCount") >= 1 && it.getInt("backoffAttempt") >= 2 } }
        val connection = diagnostics().getJSONObject("connection")
        assertEquals("retrying", connection.getString("state"))
        assertTrue(connection.getString("failure").isNotEmpty() && !connection.isNull("nextRetryAt"))
        push.register(config.topic, config.token)
        await { rt.connection.getString("state") == "connected" && rt.connection.getInt("backoffAttempt") == 0 }
    }

    @Test
    fun blockedEventIsPostedOnceNotificationsAreBack() {
        val activity = open()
        activity.register()
        // Notifications are turned off before the service starts, so post sees
        // notificationsEnabled as false.
        shadowOf(rt.notifications).setNotificationsEnabled(false)
        activity.start()
        publish(envelope("e1"))
        await { events().singleOrNull()?.getString("state") == "blocked" }
        assertTrue(shadowOf(rt.notifications).allNotifications.none { it.channelId == "pushlab_events" })
        activity.click("수신 중지")
        shadowOf(rt.notifications).setNotificationsEnabled(true)
        // The new start posts with start set and notifications enabled, so the blocked event is
        // read again and posted.
        activity.start()
        await { posted("e1") }
        assertNotNull(events().single().getString("notifyAttemptAt"))
    }
}
