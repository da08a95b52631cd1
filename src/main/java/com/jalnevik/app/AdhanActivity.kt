/*
 * Shows the adhan screen over the lock screen and keeps the display on, with labels taken from the
 * launch intent's extras. The screen stays until the user stops the sound, opens the main
 * activity, or an ACTION_FINISHED broadcast arrives. The companion's intent() builds the launch
 * intent, and both onCreate and onNewIntent pass it through bind(), so a second launch relabels
 * the screen already open. Both buttons call AdhanService.stop before finishing. The finished
 * receiver is registered in onCreate and unregistered in onDestroy, so each instance holds exactly
 * one registration.
 */
package com.jalnevik.app

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

import androidx.core.content.ContextCompat

/**
 * Full-screen surface shown while the adhan plays, including over the lock
 * screen. A new intent while it is open rebinds the labels in onNewIntent.
 */
class AdhanActivity : Activity() {

    companion object {
        const val ACTION_FINISHED = "com.jalnevik.app.ADHAN_FINISHED"

        private const val EXTRA_TIME = "time"
        private const val EXTRA_CITY = "city"

        /**
         * NEW_TASK lets a non-activity context start this screen. The key and label use the
         * scheduler's extra names, so the same names carry an entry from the alarm through to this
         * screen.
         */
        fun intent(ctx: Context, key: String, label: String, time: String, city: String) =
            Intent(ctx, AdhanActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION)
                .putExtra(AdhanScheduler.EXTRA_KEY, key)
                .putExtra(AdhanScheduler.EXTRA_LABEL, label)
                .putExtra(EXTRA_TIME, time)
                .putExtra(EXTRA_CITY, city)
    }

    /**
     * Only closes the screen; unlike the buttons, it does not call AdhanService.stop.
     */
    private val finished = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) = finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // setShowWhenLocked and setTurnScreenOn exist from API 27; older releases get the same
        // effect through the window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContentView(R.layout.activity_adhan)
        bind(intent)

        findViewById<Button>(R.id.adhan_stop).setOnClickListener {
            AdhanService.stop(this)
            finish()
        }
        findViewById<Button>(R.id.adhan_open).setOnClickListener {
            AdhanService.stop(this)
            startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            finish()
        }

        // Not exported, so only broadcasts from inside this app can close the screen.
        ContextCompat.registerReceiver(
            this, finished, IntentFilter(ACTION_FINISHED), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        bind(intent)
    }

    private fun bind(intent: Intent) {
        val label = intent.getStringExtra(AdhanScheduler.EXTRA_LABEL) ?: ""
        val time = intent.getStringExtra(EXTRA_TIME) ?: ""
        val city = intent.getStringExtra(EXTRA_CITY) ?: ""
        // A missing extra becomes an empty string, so the title still formats. The meta line shows
        // the time alone when the city is empty; for example, time "04:52" with city "X" shows
        // "04:52 · X".
        findViewById<TextView>(R.id.adhan_title).text = getString(R.string.adhan_title, label)
        findViewById<TextView>(R.id.adhan_meta).text =
            if (city.isNotEmpty()) "$time · $city" else time
    }

    override fun onDestroy() {
        // This undoes the registration made in onCreate; without it the receiver would outlive the
        // activity.
        unregisterReceiver(finished)
        super.onDestroy()
    }
}
