/*
 * Collects a fresh snapshot of device, battery, network, app and display facts into a flat
 * string-keyed map on every call, with nothing cached. Battery data comes from the sticky battery
 * broadcast and the network type from the active network's capabilities. The remaining values come
 * from build constants, the package manager, the default locale and the display metrics.
 */
package dev.pritatix.screen_reporter

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import java.util.Locale

object Diagnostics {

    @Suppress("DEPRECATION")
    fun metadata(context: Context): Map<String, Any?> {
        // Passing a null receiver only returns the last sticky battery broadcast, or null if there
        // is none, without subscribing to later ones.
        val batteryIntent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = batteryIntent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = batteryIntent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        // The result is a fraction, not a percent: level 45 on scale 100 gives 0.45. A missing or
        // invalid reading yields null instead of a negative number.
        val battery = if (level >= 0 && scale > 0) level.toDouble() / scale else null
        val plugged = (batteryIntent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) > 0

        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivity.activeNetwork
        val capabilities = connectivity.getNetworkCapabilities(activeNetwork)
        // Wi-Fi is checked first, so it wins when both Wi-Fi and cellular transports are reported.
        val transport = when {
            capabilities == null -> "none"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            else -> "other"
        }

        return mapOf(
            "deviceModel" to Build.MODEL,
            "osVersion" to Build.VERSION.RELEASE,
            "batteryLevel" to battery,
            "charging" to plugged,
            "network" to transport,
            "sdkVersion" to "0.1.0",
            "appVersion" to context.packageManager.getPackageInfo(context.packageName, 0).versionName,
            "appBuild" to context.packageManager.getPackageInfo(context.packageName, 0).versionCode.toString(),
            "locale" to Locale.getDefault().toLanguageTag(),
            "screenWidthPx" to context.resources.displayMetrics.widthPixels,
            "screenHeightPx" to context.resources.displayMetrics.heightPixels
        )
    }
}
