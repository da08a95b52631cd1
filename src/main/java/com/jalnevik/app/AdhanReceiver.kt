/*
 * Receives a due alarm and ignores it when it carries no key. Otherwise it starts AdhanService in
 * the foreground with all of the alarm's extras copied over. Unless the test flag is set, it then
 * asks the scheduler to arm the next entry, which keeps the single-alarm chain moving forward.
 */
package com.jalnevik.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.content.ContextCompat

/**
 * Fires when a prayer's alarm comes due. Hands off to [AdhanService] and
 * re-arms the next prayer.
 */
class AdhanReceiver : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        val key = intent.getStringExtra(AdhanScheduler.EXTRA_KEY) ?: return
        Log.i(AdhanScheduler.TAG, "alarm fired: $key")

        ContextCompat.startForegroundService(
            ctx, Intent(ctx, AdhanService::class.java).putExtras(intent))

        // A test alarm does not re-arm the real chain.
        if (!intent.getBooleanExtra(AdhanScheduler.EXTRA_TEST, false)) {
            AdhanScheduler.scheduleNext(ctx)
        }
    }
}
