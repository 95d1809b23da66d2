/*
 * Checks that Protocol reads envelopes strictly, and that it splits frames into control events and
 * message receipts, keeping even a payload it cannot parse.
 */
package net.aldevel.pushsample

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProtocolTest {
    /**
     * The title carries a quote, a slash, a backslash and a newline, so the round trip also covers
     * escaping.
     */
    private val envelope = Envelope(1, "e1", "app", "device", "sender", "test", "\"따옴표\" / \\ \n", "본문", "2026-12-15T00:00:00Z")

    @Test
    fun envelopesAreReadStrictly() {
        assertEquals(envelope, Protocol.storedEnvelope(envelope.compact()))
        val text = envelope.json().toString()
        // Each variant breaks one rule: an extra key, a string schemaVersion, a fractional
        // schemaVersion, a number as body, a repeated id key, trailing text, and an array around
        // the object.
        listOf(
            text.replace("}", ",\"extra\":1}"),
            text.replace("\"schemaVersion\":1", "\"schemaVersion\":\"1\""),
            text.replace("\"schemaVersion\":1", "\"schemaVersion\":1.5"),
            text.replace("\"body\":\"본문\"", "\"body\":7"),
            text.replace("{", "{\"id\":\"e2\","),
            "$text x",
            "[$text]",
        ).forEach { assertThrows(it, Exception::class.java) { Protocol.envelope(it) } }
    }

    @Test
    fun framesBecomeControlOrMessage() {
        assertEquals(Wire.Control("open"), Protocol.wire("{\"event\":\"open\"}"))
        val good = Protocol.wire("{\"id\":\"a1\",\"time\":5,\"event\":\"message\",\"topic\":\"t\",\"message\":${Protocol.quote(envelope.compact())}}") as Wire.Message
        assertEquals(Receipt("a1", "t", 5, envelope.compact(), envelope, null), good.receipt)
        // "hello" is no JSON object, yet the frame still yields a Message, with no envelope and
        // with an error.
        val bad = (Protocol.wire("{\"id\":\"a2\",\"time\":5,\"event\":\"message\",\"topic\":\"t\",\"message\":\"hello\"}") as Wire.Message).receipt
        assertNull(bad.envelope)
        assertNotNull(bad.error)
    }
}
