/*
 * Tests the alarm chain under Robolectric: saving a schedule through AdhanScheduler arms an alarm
 * on the shadow AlarmManager, and firing that alarm runs AdhanReceiver, which starts AdhanService
 * and arms the next entry. Each test must idle the main looper after firing the alarm and before
 * it checks the started service or the new alarm. The remaining tests check how the scheduler
 * picks, parses and clears entries.
 */
package com.jalnevik.app

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** The alarm chain: the armed PendingIntent fired into AdhanReceiver, and the scheduler's rules under it. */
@RunWith(RobolectricTestRunner::class)
class AdhanReceiverTest {

    private val app = RuntimeEnvironment.getApplication()
    private val am = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private val alarms = shadowOf(am)

    /**
     * Builds a schedule in Mecca whose entries are k0, k1… with labels L0, L1…, in the order
     * given, and returns what AdhanScheduler.save returns; the tests read that as the armed entry,
     * or null when nothing is armed. For example, save(now + 2_500, now + 60_000) stores k0 at now
     * + 2_500 and k1 at now + 60_000.
     */
    private fun save(vararg at: Long) = AdhanScheduler.save(app,
        """{"city":"Mecca","times":[${at.mapIndexed { i, t -> """{"key":"k$i","label":"L$i","at":$t}""" }.joinToString(",")}]}""")

    @Test
    fun dueAlarmStartsTheServiceAndArmsTheNextEntry() {
        val now = System.currentTimeMillis()
        save(now + 2_500, now + 60_000)
        val due = alarms.peekNextScheduledAlarm()!!
        assertEquals(now + 2_500, due.triggerAtMs)
        Thread.sleep(2_000) // the first entry is now inside the one-second grace, as when it fires

        // The receiver's work is posted to the main looper, so the started service only shows up
        // after idle().
        alarms.fireAlarm(due)
        shadowOf(Looper.getMainLooper()).idle()

        val started = shadowOf(app).nextStartedService
        assertEquals(AdhanService::class.java.name, started.component!!.className)
        assertEquals("k0", started.getStringExtra(AdhanScheduler.EXTRA_KEY))
        assertEquals("L0", started.getStringExtra(AdhanScheduler.EXTRA_LABEL))
        assertEquals(now + 2_500, started.getLongExtra(AdhanScheduler.EXTRA_AT, 0))
        // The receiver re-armed the schedule, and it skipped k0 because k0 had just rung.
        assertEquals(now + 60_000, alarms.peekNextScheduledAlarm()!!.triggerAtMs)
    }

    @Test
    fun alarmWithoutKeyIsIgnoredAndTestAlarmDoesNotRearm() {
        // An intent with no EXTRA_KEY must start nothing.
        AdhanReceiver().onReceive(app, Intent(app, AdhanReceiver::class.java))
        assertNull(shadowOf(app).nextStartedService)

        // Arms a real entry a minute out, then a test alarm on request code 3. Every other alarm
        // is cancelled, so any alarm left after the firing was armed by the receiver.
        val real = save(System.currentTimeMillis() + 60_000)
        AdhanScheduler.test(app, 3)
        val test = alarms.scheduledAlarms.single { shadowOf(it.operation).requestCode == 3 }
        alarms.scheduledAlarms.filter { it !== test }.forEach { am.cancel(it.operation) }
        alarms.fireAlarm(test)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("test", shadowOf(app).nextStartedService.getStringExtra(AdhanScheduler.EXTRA_KEY))
        // No alarm at the real entry's time means the test firing did not re-arm the schedule.
        assertTrue(alarms.scheduledAlarms.none { it.triggerAtMs == real!!.at })
    }

    @Test
    fun alarmClockShowIntentOpensMainActivity() {
        // With exact alarms allowed, the armed alarm is expected to carry a show intent.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        save(System.currentTimeMillis() + 60_000)
        val show = alarms.peekNextScheduledAlarm()!!.showIntent
        assertEquals(MainActivity::class.java.name, shadowOf(show).savedIntent.component!!.className)
    }

    @Test
    fun nextSkipsEntriesWithinTheGraceSecond() {
        val now = System.currentTimeMillis()
        // The entries are out of order. k0 falls inside the grace and is skipped, and k2 at now +
        // 5_000 beats k1 at now + 9_000, so next() picks the earliest entry, not the first one
        // listed.
        save(now + 500, now + 9_000, now + 5_000)
        assertEquals("k2", AdhanScheduler.next(app)!!.key)
    }

    @Test
    fun loadAppliesDefaultsAndRejectsIncompleteEntries() {
        AdhanScheduler.save(app, """{"city":"X"}""")
        val s = AdhanScheduler.load(app)!!
        assertTrue(s.sound)
        assertEquals("adhan", s.soundId)
        assertTrue(s.entries.isEmpty())

        // One entry with no "at" makes the whole load null; it is not just dropped.
        AdhanScheduler.save(app, """{"sound":false,"soundId":"chime","times":[{"key":"a","label":"A"}]}""")
        assertNull(AdhanScheduler.load(app))
        AdhanScheduler.save(app, "not json")
        assertNull(AdhanScheduler.load(app))
    }

    @Test
    fun savingOnlyPastEntriesCancelsTheArmedAlarm() {
        val now = System.currentTimeMillis()
        save(now + 60_000)
        assertFalse(alarms.scheduledAlarms.isEmpty())
        // Only past entries leave nothing to arm, so save returns null and the alarm armed before
        // is cancelled.
        assertNull(save(now - 60_000))
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
