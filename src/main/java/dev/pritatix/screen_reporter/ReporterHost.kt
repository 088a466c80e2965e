/*
 * Exposes screenshot observation, device metadata and per-scope stored device identity through
 * plain Kotlin types, delegating each call to its helper.
 */
package dev.pritatix.screen_reporter

import android.app.Activity
import android.content.Context
import org.json.JSONObject

object ReporterHost {

    fun observeScreenshots(activity: Activity, detected: () -> Unit): AutoCloseable =
        ScreenshotMonitor(activity, detected)

    fun metadata(context: Context): Map<String, Any?> = Diagnostics.metadata(context)

    fun deviceIdentity(context: Context, scope: String): Map<String, String>? =
        DeviceIdentityStore(context, scope).read()?.let {
            mapOf(
                "installationId" to it.getString("installationId"),
                "deviceToken" to it.getString("deviceToken")
            )
        }

    fun saveDeviceIdentity(context: Context, scope: String, value: Map<String, String>) =
        DeviceIdentityStore(context, scope).save(JSONObject(value))
}
