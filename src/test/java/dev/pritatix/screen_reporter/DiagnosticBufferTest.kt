/*
 * Tests DiagnosticBuffer against a clock that the test sets through the now field. The tests check
 * the two-minute age window, the caps on event count and on bytes, and how attribute keys and
 * values are filtered. Events are read back through snapshot, and dropped counts what the window
 * and the caps have thrown away.
 */
package dev.pritatix.screen_reporter

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DiagnosticBufferTest {
    private var now = 0L
    /**
     * The lambda reads now on every call, so assigning now moves the buffer's clock without any
     * waiting.
     */
    private val buffer = DiagnosticBuffer({ now })

    private fun names() = buffer.snapshot().let { events -> (0 until events.length()).map { events.getJSONObject(it).getString("name") } }

    @Test
    fun keepsTheLastTwoMinutes() {
        buffer.record("custom", "old", "Home", emptyMap())
        now = 60_000
        buffer.record("custom", "recent", "Home", emptyMap())
        now = 120_000
        // At 120_000 the first event is exactly 120 s old and is still kept, so the window's bound
        // is inclusive.
        assertEquals(listOf("old", "recent"), names())
        now = 120_001
        // One millisecond later the first event falls out and counts as dropped.
        assertEquals(listOf("recent"), names())
        assertEquals(1, buffer.dropped)
    }

    @Test
    fun capsEventsAndBytes() {
        repeat(1001) { buffer.record("custom", "event $it", "Home", emptyMap()) }
        assertEquals(1000, names().size)
        // The 1001st record evicts the oldest, event 0, so the count cap is 1000.
        assertEquals("event 1", names().first())
        buffer.clear()
        val large = (1..30).associate { "field$it" to "x".repeat(600) }
        repeat(60) { buffer.record("custom", "large $it", "Home", large) }
        assertTrue(buffer.bytes <= 768 * 1024)
        // 60 events are well under the count cap, so any eviction here comes from the 768 KiB byte
        // cap, and it removes the oldest events.
        assertTrue(names().size in 40 until 60)
        assertEquals("large 59", names().last())
        // The first half's single drop is not counted here, so clear also reset dropped to zero.
        assertEquals(60 - names().size, buffer.dropped)
    }

    @Test
    fun dropsSecretKeysAndUnsafeValues() {
        buffer.record(
            "custom",
            "Sign in",
            "Login",
            mapOf(
                "userPassword" to "hunter2",
                "AuthToken" to "abc",
                "Cookie" to "c",
                "emailAddress" to "a@b.c",
                "attempt" to 2,
                "remember" to true,
                "ratio" to Double.NaN,
                "list" to listOf(1),
                "label" to "y".repeat(600),
            ),
        )
        val attributes = buffer.snapshot().getJSONObject(0).getJSONObject("attributes")
        // Keys naming a password, token, cookie or email are dropped whatever their case, and so
        // are the NaN and list values, while ints, booleans and strings stay.
        assertEquals(setOf("attempt", "remember", "label"), attributes.keys().asSequence().toSet())
        assertEquals(500, attributes.getString("label").length)
    }
}
