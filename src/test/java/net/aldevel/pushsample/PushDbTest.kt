/*
 * Exercises PushDb directly on a Robolectric database. It checks how live receipts are classed as
 * accepted, duplicate, conflicting or quarantined, and which REST pages storeRest refuses before
 * anything is written.
 */
package net.aldevel.pushsample

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PushDbTest {
    private val db = PushDb(RuntimeEnvironment.getApplication(), "test.db")
    private val one = Envelope(1, "e1", "app", "device", "sender", "test", "title", "body", "2026-12-15T00:00:00Z")

    /**
     * A receipt without an envelope carries the raw text "not json" and the error "parse", like
     * one that Protocol.wire could not read.
     */
    private fun receipt(apiId: String, envelope: Envelope?, topic: String = "topic") = Receipt(apiId, topic, 1, envelope?.json()?.toString() ?: "not json", envelope, if (envelope == null) "parse" else null)

    private fun live(r: Receipt) = db.storeLive("p", r, 1, { 1 })

    private fun counters(): JSONObject = db.snapshot().getJSONObject("counters")

    private fun statuses() = db.snapshot().getJSONArray("receipts").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("status") } }

    @Test
    fun repeatedConflictingAndBrokenReceiptsAreTold() {
        live(receipt("a1", one))
        live(receipt("a1", one))
        // The same api id with the same content counts as duplicateReceipt; with other content it
        // counts as conflict.
        assertEquals(1L, counters().getLong("duplicateReceipt"))
        live(receipt("a1", one.copy(body = "other")))
        assertEquals(1L, counters().getLong("conflict"))
        live(receipt("a2", null))
        live(receipt("a3", one))
        live(receipt("a4", one.copy(title = "other")))
        // Only one event row exists for e1, and it stays pending however many receipts carry it.
        assertEquals(listOf("accepted", "quarantined", "duplicate", "conflict", "conflict"), statuses())
        assertEquals(1L, counters().getLong("event"))
        assertEquals(1L, counters().getLong("quarantined"))
        assertEquals("pending", db.events().getJSONObject(0).getString("state"))
    }

    @Test
    fun storeRestCommitsOnlyCompleteCurrentPages() {
        val page = listOf(receipt("a1", one), receipt("a2", one.copy(id = "e2")))
        // Refused in turn: HTTP 500, a page not read to its end, a truncated page, 101 rows (one
        // over the limit of 100), a row of another topic, and a current generation of 2 against 1,
        // for storeRest and for storeLive.
        val refused = listOf<() -> Unit>(
            { db.storeRest("p", "topic", page, 1, { 1 }, httpCode = 500) },
            { db.storeRest("p", "topic", page, 1, { 1 }, eof = false) },
            { db.storeRest("p", "topic", page, 1, { 1 }, truncated = true) },
            { db.storeRest("p", "topic", (0..100).map { receipt("r$it", null) }, 1, { 1 }) },
            { db.storeRest("p", "topic", page + receipt("a3", null, "other"), 1, { 1 }) },
            { db.storeRest("p", "topic", page, 1, { 2 }) },
            { db.storeLive("p", page[0], 1, { 2 }) },
        )
        refused.forEach { assertThrows(IllegalArgumentException::class.java) { it() } }
        // Every refusal threw before writing, so no receipt and no checkpoint exist.
        assertEquals(0L, counters().getLong("receipt"))
        assertEquals(null, db.checkpoint("p", "topic"))
        // An accepted page returns its last api id and makes it the checkpoint. An empty page
        // returns null and leaves the checkpoint as it was.
        assertEquals("a2", db.storeRest("p", "topic", page, 1, { 1 }))
        assertEquals("a2", db.checkpoint("p", "topic"))
        assertEquals(null, db.storeRest("p", "topic", emptyList(), 1, { 1 }))
        assertEquals("a2", db.checkpoint("p", "topic"))
    }
}
