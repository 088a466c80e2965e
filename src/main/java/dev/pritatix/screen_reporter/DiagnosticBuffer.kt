/*
 * Keeps a bounded, in-memory window of diagnostic events for one session, evicting by age (120
 * seconds on the supplied clock), by count and by total UTF-8 size. Every public method is
 * synchronized. record sanitizes attributes, stamps each event with session, process and sequence
 * data, and then evicts from the front. snapshot returns deep copies of the retained events. clear
 * starts a new session id and resets the counters, while the process id is shared by all buffers
 * in the process.
 */
package dev.pritatix.screen_reporter

import java.time.Instant
import java.util.UUID
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

internal class DiagnosticBuffer(
    private val now: () -> Long,
    private val maxBytes: Int = 768 * 1024,
    private val maxEvents: Int = 1000,
) {
    /**
     * Each event is paired with its serialized byte size, so eviction can subtract it without
     * serializing again.
     */
    private val events = ArrayDeque<Pair<JSONObject, Int>>()
    var sessionId = UUID.randomUUID().toString()
        private set
    var bytes = 0
        private set
    var dropped = 0
        private set
    private var sequence = 0L
    var startedAtMs = now()
        private set

    companion object {
        /**
         * Generated once per process, so the value stays the same across clear calls and separate
         * buffer instances.
         */
        private val processId = UUID.randomUUID().toString()
    }

    @Synchronized
    fun clear() {
        events.clear()
        bytes = 0
        dropped = 0
        sequence = 0
        sessionId = UUID.randomUUID().toString()
        startedAtMs = now()
    }

    private fun removeOldest() {
        // Evictions by age, count or size all count toward dropped, which only clear resets.
        bytes -= events.removeFirst().second
        dropped++
    }

    /**
     * Events are appended in order of now(), so checking the front is enough. An event at 10_000
     * is pruned once now() passes 130_000.
     */
    private fun prune() {
        while (
            events.isNotEmpty() &&
            now() - events.first().first.getLong("timeMs") > 120_000L
        ) {
            removeOldest()
        }
    }

    @Synchronized
    fun snapshot(): JSONArray {
        prune()
        // Each event is re-parsed from its text, so callers cannot mutate the stored objects.
        return JSONArray(events.map { JSONObject(it.first.toString()) })
    }

    @Synchronized
    fun record(
        type: String,
        name: String,
        screen: String,
        attributes: Map<String, Any?>,
    ) {
        prune()
        // Only the first 30 entries are considered, and rejected entries still use up that count.
        // NaN and infinite numbers fail the bound check and are dropped along with non-scalar
        // values, while strings are cut to 500 characters.
        val safeAttributes =
            attributes.entries
                .take(30)
                .filter { (key, value) ->
                    key.length <= 100 &&
                        !Regex(
                            "password|token|cookie|secret|authorization|email",
                            RegexOption.IGNORE_CASE,
                        ).containsMatchIn(key) &&
                        (value is String ||
                            value is Boolean ||
                            (value is Number && abs(value.toDouble()) <= Double.MAX_VALUE))
                }
                .associate { (key, value) ->
                    key to (if (value is String) value.take(500) else value)
                }
        sequence += 1L
        val event =
            JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("schemaVersion", 2)
                .put("sessionId", sessionId)
                .put("processInstanceId", processId)
                .put("source", "android")
                .put("sourceSequence", sequence)
                .put("clockDomain", "android-elapsed-realtime")
                .put("timeMs", now())
                .put("wallClockTime", Instant.now().toString())
                .put("screenId", screen.take(200))
                .put("type", type.take(80))
                .put("name", name.take(200))
                .put("attributes", JSONObject(safeAttributes))
        val size = event.toString().toByteArray(Charsets.UTF_8).size
        // An event larger than the whole budget is counted as dropped instead of evicting
        // everything else.
        if (size > maxBytes) {
            dropped++
            return
        }
        events.addLast(event to size)
        bytes += size
        // The oldest events are removed until both the 1000-event and byte limits hold again.
        while (events.size > maxEvents || bytes > maxBytes) removeOldest()
    }
}
