/*
 * Watches one activity for screen captures on Android 14 and later and calls detected when one is
 * seen. The capture callback is registered at construction and again on each resume, and it is
 * dropped when the activity pauses. Everything is torn down on destroy or close. Application
 * lifecycle callbacks drive these changes, while registered and callback hold the current state.
 */
package dev.pritatix.screen_reporter

import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.Bundle

internal class ScreenshotMonitor(
    private val activity: Activity,
    private val detected: () -> Unit,
) : Application.ActivityLifecycleCallbacks, AutoCloseable {
    private var callback: Any? = null
    private var registered = false

    init {
        activity.application.registerActivityLifecycleCallbacks(this)
        register()
    }

    private fun register() {
        // On older releases, or when already registered, this returns without doing anything, so
        // repeated resumes never register twice.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
            registered
        ) return
        try {
            val screenshotCallback = Activity.ScreenCaptureCallback {
                detected()
            }
            // Using the main executor means detected runs on the main thread.
            activity.registerScreenCaptureCallback(
                activity.mainExecutor,
                screenshotCallback,
            )
            callback = screenshotCallback
            registered = true
        } catch (_: SecurityException) {
            // Detection stays off when the callback can't be registered.
        }
    }

    private fun unregister() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
            !registered
        ) return
        activity.unregisterScreenCaptureCallback(
            callback as Activity.ScreenCaptureCallback,
        )
        registered = false
        callback = null
    }

    override fun onActivityResumed(candidate: Activity) {
        if (candidate === activity) register()
    }

    override fun onActivityPaused(candidate: Activity) {
        if (candidate === activity) unregister()
    }

    override fun onActivityDestroyed(candidate: Activity) {
        // Destruction ends monitoring, so the application callbacks stop holding a reference to
        // this activity.
        if (candidate === activity) close()
    }

    override fun onActivityCreated(candidate: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(candidate: Activity) {}
    override fun onActivityStopped(candidate: Activity) {}
    override fun onActivitySaveInstanceState(candidate: Activity, outState: Bundle) {}

    override fun close() {
        unregister()
        activity.application.unregisterActivityLifecycleCallbacks(this)
    }
}
