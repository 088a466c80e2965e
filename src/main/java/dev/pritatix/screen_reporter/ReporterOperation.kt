/*
 * Wraps a completion callback so that only the first call to end or finish reports, and any later
 * calls are dropped.
 */
package dev.pritatix.screen_reporter

import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/** Completes one started operation exactly once. */
class ReporterOperation(
    val id: String = UUID.randomUUID().toString(),
    private val complete: (Map<String, Any>) -> Unit,
) {
    private val ended = AtomicBoolean(false)

    fun end(success: Boolean = true) {
        finish(mapOf("success" to success, "phase" to "end"))
    }

    fun finish(attributes: Map<String, Any>) {
        // compareAndSet keeps this once-only rule even when calls come from several threads.
        if (ended.compareAndSet(false, true)) complete(attributes)
    }
}
