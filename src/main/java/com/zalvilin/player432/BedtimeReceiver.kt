package com.zalvilin.player432

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * BedtimeReceiver — fires at the saved bedtime: reloads the schedules, starts
 * the bedtime target, then arms the next bedtime alarm.
 */
class BedtimeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // Schedules are loaded first, so both the start and the re-arm use the saved settings.
        Schedules.load(context)
        Schedules.startBedtimeTarget(context)
        Schedules.armBedtime(context)
    }
}
