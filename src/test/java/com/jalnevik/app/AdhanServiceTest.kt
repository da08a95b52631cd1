/*
 * Tests the ringing end to end: ring() stores a schedule, fires its alarm and builds AdhanService
 * from the intent the receiver started, and screen() unwraps the AdhanActivity intent from that
 * service's foreground notification. clips() runs before each test and records every MediaPlayer
 * data source in played, so the tests can see which sound was chosen, or that none was. Each clip
 * reports a length of two seconds, so idling the main looper for three seconds lets playback
 * complete and runs the service's completion handling.
 */
package com.jalnevik.app

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.util.DataSource
import java.time.Duration
import java.util.Calendar

/** The ringing: the service that the fired alarm starts, and the screen that its notification opens. */
@RunWith(RobolectricTestRunner::class)
class AdhanServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val played = mutableListOf<DataSource>()

    @Before
    fun clips() = ShadowMediaPlayer.setMediaInfoProvider { played += it; ShadowMediaPlayer.MediaInfo(2_000, 0) }

    /**
     * The data-source form that a raw resource id produces when played, so the tests can compare
     * it with played.
     */
    private fun clip(id: Int) = DataSource.toDataSource("android.resource://${app.packageName}/$id")

    /** Stores a schedule with one entry tomorrow at 04:52, fires its alarm and starts the service it asks for. */
    private fun ring(extra: String = "") = Calendar.getInstance().run {
        // Tomorrow keeps the entry in the future, so it is armed. Seconds are not zeroed, but the
        // screen's HH:mm shows 04:52 anyway.
        add(Calendar.DAY_OF_YEAR, 1)
        set(Calendar.HOUR_OF_DAY, 4); set(Calendar.MINUTE, 52)
        // extra is spliced in after city, for example ,"soundId":"chime".
        AdhanScheduler.save(app, """{"city":"Mecca"$extra,"times":[{"key":"fajr","label":"Fajr","at":$timeInMillis}]}""")
        val am = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        am.fireAlarm(am.peekNextScheduledAlarm()!!)
        shadowOf(Looper.getMainLooper()).idle()
        // Starts the service with the exact intent the receiver sent, using flags 0 and start id
        // 1.
        Robolectric.buildService(AdhanService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    /**
     * Both notification intents carry the same PendingIntent, so this is also the content intent's
     * target.
     */
    private fun screen(service: AdhanService) = shadowOf(shadowOf(service).lastForegroundNotification.fullScreenIntent).savedIntent

    @Test
    fun serviceRingsTheAdhanThenClosesTheScreenAndStops() {
        val service = ring().get()
        val n = shadowOf(service).lastForegroundNotification
        assertEquals("channel_adhan", n.channelId)
        val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel("channel_adhan")
        assertEquals(app.getString(R.string.channel_adhan), channel.name)
        assertEquals(app.getString(R.string.channel_adhan_desc), channel.description)
        assertEquals(n.fullScreenIntent, n.contentIntent)
        val screen = screen(service)
        assertEquals(AdhanActivity::class.java.name, screen.component!!.className)
        assertEquals("fajr", screen.getStringExtra(AdhanScheduler.EXTRA_KEY))
        // The service formats the entry's time as HH:mm, not the raw milliseconds.
        assertEquals("04:52", screen.getStringExtra("time"))
        assertEquals("Mecca", screen.getStringExtra("city"))
        // Overlay permission is not granted here, so the service must not open the screen itself.
        assertNull(shadowOf(app).nextStartedActivity)
        // With no sound settings stored, exactly one clip plays, and it is the adhan.
        assertEquals(listOf(clip(R.raw.adhan)), played)

        // Three seconds passes the two-second clip, so the completion listener has sent
        // ACTION_FINISHED to this package and stopped the service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(shadowOf(app).broadcastIntents.any {
            it.action == AdhanActivity.ACTION_FINISHED && it.`package` == app.packageName })
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun storedSoundAndOverlayChooseWhatRings() {
        ring(""","soundId":"chime"""")
        assertEquals(listOf(clip(R.raw.chime)), played)

        played.clear()
        // With the overlay allowed, the service opens the screen directly; the started activity's
        // key must match the notification's.
        ShadowSettings.setCanDrawOverlays(true)
        val silent = ring(""","sound":false""").get()
        assertTrue(played.isEmpty())
        assertEquals(screen(silent).getStringExtra("key"), shadowOf(app).nextStartedActivity.getStringExtra("key"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // sound false creates no player, so nothing completes and the service keeps running until
        // it is stopped.
        assertFalse(shadowOf(silent).isStoppedBySelf)
    }

    @Test
    fun screenShowsTheEntryAndItsButtonsStopTheAdhan() {
        val screen = screen(ring().get())
        val stop = Robolectric.buildActivity(AdhanActivity::class.java, screen).setup().get()
        assertEquals(app.getString(R.string.adhan_title, "Fajr"), stop.findViewById<TextView>(R.id.adhan_title).text)
        // Time and city are joined with " · ".
        assertEquals("04:52 · Mecca", stop.findViewById<TextView>(R.id.adhan_meta).text.toString())
        stop.findViewById<Button>(R.id.adhan_stop).performClick()
        assertEquals(AdhanService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertTrue(stop.isFinishing)

        // A second screen from the same intent checks the open button on its own: it stops the
        // service and also launches MainActivity.
        val open = Robolectric.buildActivity(AdhanActivity::class.java, screen).setup().get()
        open.findViewById<Button>(R.id.adhan_open).performClick()
        assertEquals(AdhanService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(MainActivity::class.java.name, shadowOf(open).nextStartedActivity.component!!.className)
        assertTrue(open.isFinishing)
    }

    @Test
    fun screenRelabelsOnNewIntentAndClosesWhenFinished() {
        val controller = Robolectric.buildActivity(AdhanActivity::class.java, screen(ring().get())).setup()
        // The new intent has an empty city, so the meta line shows only the time, with no
        // separator.
        controller.newIntent(AdhanActivity.intent(app, "test", "Test", "12:00", ""))
        val screen = controller.get()
        assertEquals(app.getString(R.string.adhan_title, "Test"), screen.findViewById<TextView>(R.id.adhan_title).text)
        assertEquals("12:00", screen.findViewById<TextView>(R.id.adhan_meta).text.toString())
        // On rotation the platform relaunches the screen with the intent it holds.
        val rotated = Robolectric.buildActivity(AdhanActivity::class.java, screen.intent).setup().get()
        // The rotated screen shows the new label, so onNewIntent must store the intent it
        // receives.
        assertEquals(app.getString(R.string.adhan_title, "Test"), rotated.findViewById<TextView>(R.id.adhan_title).text)
        assertFalse(screen.isFinishing)

        // The broadcast must name this package; idle() delivers it before the check.
        app.sendBroadcast(Intent(AdhanActivity.ACTION_FINISHED).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(screen.isFinishing)
    }
}
