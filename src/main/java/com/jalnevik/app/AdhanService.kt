/*
 * Rings the adhan in the foreground. Started by AdhanReceiver with the alarm's extras, it posts a
 * notification on the adhan channel whose full-screen and content intent opens AdhanActivity (and
 * opens it directly when the app may draw over other apps), then plays the stored schedule's sound.
 * When the sound ends it broadcasts AdhanActivity.ACTION_FINISHED to this app and stops itself;
 * stop() ends it earlier. The player is released when the service is destroyed.
 */
package com.jalnevik.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AdhanService : Service() {

    companion object {
        private const val CHANNEL = "channel_adhan"
        private const val NOTIFICATION_ID = 1

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, AdhanService::class.java))
        }
    }

    private var player: MediaPlayer? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent ?: Intent()
        val key = extras.getStringExtra(AdhanScheduler.EXTRA_KEY) ?: ""
        val label = extras.getStringExtra(AdhanScheduler.EXTRA_LABEL) ?: ""
        val at = extras.getLongExtra(AdhanScheduler.EXTRA_AT, System.currentTimeMillis())
        val schedule = AdhanScheduler.load(this)
        val time = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(at))
        val screen = AdhanActivity.intent(this, key, label, time, schedule?.city ?: "")
        val pi = PendingIntent.getActivity(
            this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        startForeground(NOTIFICATION_ID, builder()
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.adhan_title, label))
            .setContentText(time)
            .setCategory(Notification.CATEGORY_ALARM)
            .setOngoing(true)
            .setContentIntent(pi)
            .setFullScreenIntent(pi, true)
            .build())
        if (Settings.canDrawOverlays(this)) startActivity(screen)

        // A new alarm while one rings replaces its sound.
        player?.release()
        player = if (schedule?.sound == false) null else MediaPlayer.create(
            this, if (schedule?.soundId == "chime") R.raw.chime else R.raw.adhan)
        player?.setOnCompletionListener {
            sendBroadcast(Intent(AdhanActivity.ACTION_FINISHED).setPackage(packageName))
            stopSelf()
        }
        player?.start()
        return START_NOT_STICKY
    }

    /** Channels exist from API 26; older releases take the priority from the builder. */
    private fun builder(): Notification.Builder =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL, getString(R.string.channel_adhan), NotificationManager.IMPORTANCE_HIGH)
            channel.description = getString(R.string.channel_adhan_desc)
            // The service plays the sound itself.
            channel.setSound(null, null)
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
            Notification.Builder(this, CHANNEL)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this).setPriority(Notification.PRIORITY_MAX)
        }

    override fun onDestroy() {
        player?.release()
        player = null
        super.onDestroy()
    }
}
