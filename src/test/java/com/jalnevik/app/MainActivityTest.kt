/*
 * Starts MainActivity as the launcher would and calls its AdhanBridge directly, the way the page's
 * JavaScript would. Every test gets a freshly set-up activity, its WebView and the bridge object
 * registered on that WebView. The tests then check the effects on the shadow AlarmManager, on
 * started activities and on permission requests, and read the JSON status strings that the bridge
 * returns.
 */
package com.jalnevik.app

import android.Manifest
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import android.view.ViewGroup
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the app as the launcher does and drives every bridge job through MainActivity's page interface. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    /**
     * The fields initialise in order: the activity must be set up before its content view is read,
     * and the WebView must exist before the bridge is looked up on it.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * setContentView(web) makes the WebView the content root's first child.
     */
    private val web = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    private val bridge = shadowOf(web).getJavascriptInterface("AdhanBridge") as AdhanBridge

    /**
     * Builds the same JSON that the page sends and parses the bridge's reply into a status object.
     */
    private fun schedule(vararg at: Long) = JSONObject(bridge.schedule(JSONObject()
        .put("city", "Mecca")
        .put("times", JSONArray(at.mapIndexed { i, t -> JSONObject().put("key", "k$i").put("label", "L$i").put("at", t) }))
        .toString()))

    @Test
    fun startShowsThePageWithTheBridge() {
        assertEquals("file:///android_asset/index.html", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        assertTrue(bridge.isNative())
        assertEquals(BuildConfig.VERSION_NAME, bridge.version())
    }

    @Test
    fun scheduleArmsTheEarliestEntryAndReturnsStatus() {
        val now = System.currentTimeMillis()
        // The entries are given latest first, yet status and alarm must both point at k1, the
        // earliest.
        val status = schedule(now + 120_000, now + 60_000)
        assertEquals(2, status.getInt("count"))
        assertEquals("k1", status.getJSONObject("next").getString("key"))
        assertEquals(now + 60_000, status.getJSONObject("next").getLong("at"))
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(now + 60_000, alarm.triggerAtMs)
        assertEquals("k1", shadowOf(alarm.operation).savedIntent.getStringExtra(AdhanScheduler.EXTRA_KEY))
        // Only the presence of these keys is checked, because their values depend on the
        // platform's permission state.
        for (k in listOf("notifications", "exactAlarm", "fullScreen", "overlay", "batteryOptimized")) {
            assertTrue(k, status.has(k))
        }
    }

    @Test
    fun cancelDropsTheScheduleAndTheAlarm() {
        schedule(System.currentTimeMillis() + 60_000)
        bridge.cancel()
        assertNull(alarms.peekNextScheduledAlarm())
        val status = JSONObject(bridge.status())
        assertEquals(0, status.getInt("count"))
        // After cancel, next is a JSON null, not a missing key.
        assertTrue(status.isNull("next"))
    }

    @Test
    fun testAlarmIsClampedAndOnItsOwnRequestCode() {
        // Each pair is a requested delay and the clamped delay in seconds: 1 is raised to 3, and
        // 600 is lowered to 120.
        for ((asked, given) in listOf(1 to 3, 600 to 120)) {
            val before = System.currentTimeMillis()
            bridge.test(asked)
            // single() holds on both passes, so the second test alarm replaces the first on the
            // same request code.
            val alarm = alarms.scheduledAlarms.single()
            // The alarm must fire between given and given + 1 seconds after the call, which allows
            // for the time the call itself takes.
            assertTrue(alarm.triggerAtMs - before in given * 1000L..given * 1000L + 1000)
            val pi = shadowOf(alarm.operation)
            assertEquals(3, pi.requestCode)
            assertTrue(pi.savedIntent.getBooleanExtra(AdhanScheduler.EXTRA_TEST, false))
            assertEquals("test", pi.savedIntent.getStringExtra(AdhanScheduler.EXTRA_KEY))
        }
    }

    @Test
    fun requestPermissionsAsksForNotifications() {
        bridge.requestPermissions()
        // The list must hold only the notification permission.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun openSettingsOpensEachKind() {
        val expected = mapOf(
            "exact" to Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
            "fullscreen" to Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
            "overlay" to Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            "battery" to Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            "other" to Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        // Each kind must open its own Settings action, and any unrecognised kind, such as "other",
        // goes to the app's notification settings; the kind is the failure message.
        for ((kind, action) in expected) {
            bridge.openSettings(kind)
            assertEquals(kind, action, shadowOf(activity).nextStartedActivity.action)
        }
    }

    @Test
    fun openSettingsFallsBackToAppDetailsWhenNothingHandlesTheKind() {
        val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${app.packageName}"))
        // Only the app-details intent resolves, and checkActivities(true) makes starting any other
        // activity throw.
        shadowOf(app.packageManager).addResolveInfoForIntent(details, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "settings"; name = "Details" }
        })
        shadowOf(app).checkActivities(true)
        bridge.openSettings("overlay")
        // The overlay action cannot be resolved, so openSettings falls back to the app-details
        // screen.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }
}
