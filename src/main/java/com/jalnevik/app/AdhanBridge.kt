/*
 * Exposes the adhan scheduler and the device's permission state to page JavaScript through a
 * WebView interface. schedule, cancel and test forward to AdhanScheduler with the application
 * context. status gathers notification, exact-alarm, full-screen, overlay and battery-optimization
 * state, plus the stored entry count and the next alarm, into one JSON string. Calls that show UI,
 * namely the notification permission request and the settings screens, are posted with
 * runOnUiThread because interface methods do not run on the UI thread.
 */
package com.jalnevik.app

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.webkit.JavascriptInterface

import androidx.core.app.NotificationManagerCompat

import org.json.JSONObject

/**
 * JavaScript interface for the WebView. Calls arrive off the UI thread, so
 * permission requests and settings screens are posted to the UI thread.
 */
class AdhanBridge(private val activity: Activity) {

    /**
     * Read from the activity on every access and passed to every scheduler and system-service
     * call.
     */
    private val ctx get() = activity.applicationContext

    /** Always true in the native app. */
    @JavascriptInterface
    fun isNative(): Boolean = true

    @JavascriptInterface
    fun version(): String = "1.0.18"

    /**
     * Stores the raw JSON and arms the next alarm, then returns the same JSON as status(), so the
     * page sees the result in one call.
     */
    @JavascriptInterface
    fun schedule(json: String): String {
        AdhanScheduler.save(ctx, json)
        return status()
    }

    @JavascriptInterface
    fun cancel() = AdhanScheduler.cancel(ctx)

    /**
     * Clamps the delay to between 3 and 120 seconds; for example, 1 becomes 3 and 600 becomes 120.
     */
    @JavascriptInterface
    fun test(seconds: Int) = AdhanScheduler.test(ctx, seconds.coerceIn(3, 120))

    @JavascriptInterface
    fun status(): String {
        val next = AdhanScheduler.next(ctx)
        return JSONObject()
            .put("notifications", NotificationManagerCompat.from(ctx).areNotificationsEnabled())
            .put("exactAlarm", AdhanScheduler.canExact(ctx))
            .put("fullScreen", canFullScreen())
            .put("overlay", Settings.canDrawOverlays(ctx))
            .put("batteryOptimized", batteryOptimized())
            .put("count", AdhanScheduler.load(ctx)?.entries?.size ?: 0)
            .put("next", if (next == null) JSONObject.NULL
            else JSONObject().put("key", next.key).put("label", next.label).put("at", next.at))
            .toString()
    }

    @JavascriptInterface
    fun requestPermissions() {
        activity.runOnUiThread {
            // The runtime notification permission exists only from API 33; earlier releases skip
            // the request entirely.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) {
                activity.requestPermissions(
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS), 41)
            }
        }
    }

    @JavascriptInterface
    fun openSettings(kind: String) {
        val uri = Uri.parse("package:${ctx.packageName}")
        // An unknown kind opens the app's notification settings. A kind whose settings screen does
        // not exist on this release yields null, and the elvis falls back to the app details page.
        val intent = when (kind) {
            "exact" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, uri) else null
            "fullscreen" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, uri) else null
            "overlay" -> Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri)
            "battery" -> Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, uri)
            else -> when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ->
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
                else -> Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
            }
        } ?: Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)

        activity.runOnUiThread {
            // If no activity handles the chosen intent, this retries with the app details page.
            try {
                activity.startActivity(intent)
            } catch (_: Exception) {
                activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri))
            }
        }
    }

    private fun canFullScreen(): Boolean {
        // Before API 34, full-screen intents need no runtime grant, so this reports true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true
        return ctx.getSystemService(NotificationManager::class.java).canUseFullScreenIntent()
    }

    private fun batteryOptimized(): Boolean {
        val pm = ctx.getSystemService(PowerManager::class.java)
        // The result is inverted, so true means the system still applies battery optimization to
        // this app.
        return !pm.isIgnoringBatteryOptimizations(ctx.packageName)
    }
}
