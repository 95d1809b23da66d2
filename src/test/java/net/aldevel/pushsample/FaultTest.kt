/*
 * Each test arms one named fault point for event e1 through the fault command and publishes that
 * event live. It then checks what the database and the notification manager hold, often after a
 * stop and a fresh start, to show how the app recovers.
 */
package net.aldevel.pushsample

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class FaultTest : Lab() {
    private lateinit var activity: MainActivity

    private fun event() = rt.db.events().let { if (it.length() == 0) null else it.getJSONObject(0) }

    /** Arms point, publishes one envelope and waits until the point has fired and is disarmed. */
    private fun fire(point: String): JSONObject {
        activity = open()
        activity.register()
        activity.start()
        run("fault", mapOf("point" to point, "eventId" to "e1"))
        publish(envelope("e1"))
        // Export runs again on each poll because diagnostics is read from the file it writes.
        await { run("export"); diagnostics().getJSONObject("fault").opt("consumedPoint") == point }
        val fault = diagnostics().getJSONObject("fault")
        // A consumed point is disarmed, so each armed point fires once.
        assertEquals(JSONObject.NULL, fault.get("armedPoint"))
        return fault
    }

    private fun restart() {
        activity.click("수신 중지")
        activity.start()
    }

    /**
     * Looks up id 1 under the tag, the notificationId these tests expect for their only event.
     */
    private fun notified(tag: String) = shadowOf(rt.notifications).getNotification(tag, 1)

    @Test
    fun duringTransactionRollsBackAndCatchupStoresOnce() {
        fire("during_transaction")
        // The receipt counter is still 0, so the throw inside the transaction rolled back the live
        // store.
        assertEquals(0L, diagnostics().getJSONObject("counters").getLong("receipt"))
        restart()
        // Catch-up after the restart fetches e1 from the push server, and the counter then shows
        // it stored once.
        await { event()?.getString("state") == "posted" }
        run("export")
        assertEquals(1L, diagnostics().getJSONObject("counters").getLong("receipt"))
    }

    @Test
    fun afterStoreBeforeNotifyLeavesEventPendingUntilNextStart() {
        fire("after_store_before_notify")
        assertEquals("pending", event()!!.getString("state"))
        restart()
        await { event()!!.getString("state") == "posted" }
    }

    @Test
    fun afterNotifyBeforeMarkPostedPostsAgainUnderTheSameTag() {
        fire("after_notify_before_mark_posted")
        val tag = event()!!.getString("notificationTag")
        assertEquals("pending", event()!!.getString("state"))
        assertNotNull(notified(tag))
        // Cancelling first shows that the later notification is a fresh post under the same tag,
        // not the old one left over.
        rt.notifications.cancel(tag, 1)
        restart()
        await { event()!!.getString("state") == "posted" && notified(tag) != null }
    }

    @Test
    fun postingDisabledBlocksTheEvent() {
        assertFalse(fire("notification_posting_disabled").getBoolean("notificationPostingEnabled"))
        assertEquals("blocked", event()!!.getString("state"))
    }

    @Test
    fun unknownPointAndEmptyEventIdFail() {
        run("fault", mapOf("point" to "anywhere"))
        run("fault", mapOf("point" to "during_transaction", "eventId" to ""))
        run("export")
        val commands = diagnostics().getJSONArray("commands")
        assertEquals(listOf("failed", "failed"), (0..1).map { commands.getJSONObject(it).getString("status") })
        assertEquals(JSONObject.NULL, diagnostics().getJSONObject("fault").get("armedPoint"))
    }
}
