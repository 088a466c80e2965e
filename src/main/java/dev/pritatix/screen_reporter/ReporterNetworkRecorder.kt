/*
 * Defines how a tracked network request is started, returning a handle that later ends it.
 */
package dev.pritatix.screen_reporter

interface ReporterNetworkRecorder {
    fun startNetworkRequest(method: String, host: String, actionId: String? = null): ReporterOperation
}
