package com.zalvilin.player432

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Handles the wake alarm broadcast and re-arms the next one. */
class WakeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // Loaded first so firing and re-arming use the persisted schedules.
        Schedules.load(context)
        Schedules.fireWake(context)
        Schedules.armWake(context)
    }
}
