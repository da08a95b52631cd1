/*
 * Keeps the prayer schedule as raw JSON in private preferences, with at most one real alarm armed,
 * for the earliest future entry. save stores the JSON and calls scheduleNext, which reads the JSON
 * back through load and next. Each fired alarm makes AdhanReceiver call scheduleNext again, so the
 * chain advances one entry at a time. Test alarms use their own request code and the test extra,
 * so they neither replace the real alarm nor re-arm the chain.
 */
package com.jalnevik.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.util.Log

import org.json.JSONArray
import org.json.JSONObject

/**
 * Stores the prayer-time schedule and arms a single alarm for the next entry.
 * [AdhanReceiver] re-arms the following one each time an alarm fires.
 */
object AdhanScheduler {

    /** Log tag. */
    const val TAG = "MushafAdhan"

    /**
     * These extra names are shared with the receiver and the activity to carry an entry through an
     * alarm.
     */
    const val EXTRA_KEY = "key"
    const val EXTRA_LABEL = "label"
    const val EXTRA_AT = "at"
    const val EXTRA_TEST = "test"

    // Distinct request codes so a test alarm and the real alarm don't replace each other.
    private const val REQ_ALARM = 1
    private const val REQ_TEST = 3

    private const val PREFS = "adhan"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Only load builds these. sound defaults to true and soundId to "adhan" when the stored JSON
     * omits them.
     */
    data class Schedule(val city: String, val sound: Boolean, val soundId: String, val entries: List<Entry>)
    data class Entry(val key: String, val label: String, val at: Long)

    /**
     * Returns null when nothing is stored or when any entry lacks key, label or at. A missing
     * times array gives an empty entry list rather than null.
     */
    fun load(ctx: Context): Schedule? {
        val raw = prefs(ctx).getString("schedule", null) ?: return null
        return try {
            val o = JSONObject(raw)
            val arr = o.optJSONArray("times") ?: JSONArray()
            val entries = (0 until arr.length()).map { i ->
                val e = arr.getJSONObject(i)
                Entry(e.getString("key"), e.getString("label"), e.getLong("at"))
            }
            Schedule(
                city = o.optString("city"),
                sound = o.optBoolean("sound", true),
                soundId = o.optString("soundId", "adhan"),
                entries = entries,
            )
        } catch (e: Exception) {
            Log.w(TAG, "bad schedule", e)
            null
        }
    }

    /** Persists the schedule JSON and arms the next alarm. */
    fun save(ctx: Context, json: String): Entry? {
        // apply() writes to disk later but updates the in-memory preferences at once, so the load
        // inside scheduleNext already sees the new JSON.
        prefs(ctx).edit().putString("schedule", json).apply()
        val next = scheduleNext(ctx)
        val count = load(ctx)?.entries?.size ?: 0
        Log.i(TAG, "schedule saved: $count times, next=${next?.key} at ${next?.at}")
        return next
    }

    fun cancel(ctx: Context) {
        prefs(ctx).edit().remove("schedule").apply()
        // An intent with no extras still matches the armed alarm, because PendingIntent matching
        // ignores extras and the request code and component are the same.
        alarmManager(ctx).cancel(alarmIntent(ctx, null))
        Log.i(TAG, "schedule cancelled")
    }

    /** The earliest entry more than a second from now, or null once all have passed. */
    fun next(ctx: Context): Entry? {
        // For example, an entry at now + 800 ms is skipped, while one at now + 1500 ms is
        // eligible.
        val now = System.currentTimeMillis()
        // ~1 s grace so an alarm that is firing right now is not selected again.
        return load(ctx)?.entries
            ?.filter { it.at > now + 1000 }
            ?.minByOrNull { it.at }
    }

    /** Arms the next alarm, or cancels whatever was armed if none remain. */
    fun scheduleNext(ctx: Context): Entry? {
        val next = next(ctx)
        // When no future entry is left, any alarm still armed under the shared request code is
        // cancelled.
        if (next == null) {
            alarmManager(ctx).cancel(alarmIntent(ctx, null))
            return null
        }
        setAlarm(ctx, next.at, alarmIntent(ctx, next))
        return next
    }

    /** Test adhan a few seconds out. Distinct alarm — leaves the real chain alone. */
    fun test(ctx: Context, seconds: Int) {
        // The multiplication by 1000L is done in Long; for example, 10 seconds gives now + 10000
        // ms.
        val at = System.currentTimeMillis() + seconds * 1000L
        val i = Intent(ctx, AdhanReceiver::class.java)
            .putExtra(EXTRA_KEY, "test")
            .putExtra(EXTRA_LABEL, ctx.getString(R.string.test_label))
            .putExtra(EXTRA_AT, at)
            .putExtra(EXTRA_TEST, true)
        val pi = PendingIntent.getBroadcast(
            ctx, REQ_TEST, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        setAlarm(ctx, at, pi)
        Log.i(TAG, "test adhan in ${seconds}s")
    }

    /**
     * True when exact alarms are allowed. From API 31 the user can revoke this;
     * [setAlarm] then falls back to an inexact alarm.
     */
    fun canExact(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager(ctx).canScheduleExactAlarms()

    /**
     * Both branches take wall-clock milliseconds. From API 31, setAlarmClock requires exact-alarm
     * permission, which is why canExact is checked first.
     */
    private fun setAlarm(ctx: Context, at: Long, pi: PendingIntent) {
        val am = alarmManager(ctx)
        if (canExact(ctx)) {
            // Alarm-clock alarm; its show intent opens the app from the system alarm indicator.
            val show = PendingIntent.getActivity(
                ctx, 2, Intent(ctx, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            am.setAlarmClock(AlarmManager.AlarmClockInfo(at, show), pi)
        } else {
            // Inexact fallback when exact alarms are not permitted.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
        }
    }

    /**
     * Called with null only to build a matching intent for cancel.
     */
    private fun alarmIntent(ctx: Context, e: Entry?): PendingIntent {
        val i = Intent(ctx, AdhanReceiver::class.java)
        if (e != null) {
            i.putExtra(EXTRA_KEY, e.key).putExtra(EXTRA_LABEL, e.label).putExtra(EXTRA_AT, e.at)
        }
        // One request code for every entry, so arming replaces the previous alarm and
        // cancel() matches it; FLAG_UPDATE_CURRENT refreshes the extras.
        return PendingIntent.getBroadcast(
            ctx, REQ_ALARM, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private fun alarmManager(ctx: Context) =
        ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
}
