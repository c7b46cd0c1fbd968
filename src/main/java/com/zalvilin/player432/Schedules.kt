package com.zalvilin.player432

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Calendar

/**
 * Scheduling for the two core rituals.
 *
 * • BEDTIME — wind the user DOWN. At the set time it starts the chosen target via
 *   the Handoff wind-down: a saved ritual with its own volumes, or the built-in
 *   Deep Sleep glide (10 → 1.5 Hz) if no saved ritual matches.
 * • WAKE — gentle ALARM. Plays only when ON. At the set time it nudges the stream
 *   volume up toward a comfortable level, then starts the Wake-Up curve, which
 *   fades IN and CLIMBS Alpha→Beta.
 *
 * The two alarms are independent (separate request codes + settings).
 */
object Schedules {
    /**
     * A UUID can never equal this, so it always selects the Deep Sleep fallback.
     */
    const val TARGET_DEEP_SLEEP = "builtin:deepsleep"

    private const val REQ_BEDTIME = 7001
    private const val REQ_WAKE = 7002

    var bedtimeEnabled by mutableStateOf(false)
    var bedtimeHour by mutableStateOf(22)
    var bedtimeMinute by mutableStateOf(30)
    var bedtimeTargetId by mutableStateOf(TARGET_DEEP_SLEEP)

    var wakeEnabled by mutableStateOf(false)
    var wakeHour by mutableStateOf(7)
    var wakeMinute by mutableStateOf(0)

    @Volatile private var loaded = false

    fun load(context: Context) {
        // Loads only once per process, so later calls never overwrite in-memory edits with stored
        // values.
        if (loaded) return
        loaded = true
        val p = context.getSharedPreferences("player432", Context.MODE_PRIVATE)
        bedtimeEnabled = p.getBoolean("bedtime_enabled", false)
        bedtimeHour = p.getInt("bedtime_hour", 22)
        bedtimeMinute = p.getInt("bedtime_min", 30)
        bedtimeTargetId = p.getString("bedtime_target", TARGET_DEEP_SLEEP) ?: TARGET_DEEP_SLEEP
        wakeEnabled = p.getBoolean("wake_enabled", false)
        wakeHour = p.getInt("wake_hour", 7)
        wakeMinute = p.getInt("wake_min", 0)
    }

    private fun save(context: Context) {
        context.getSharedPreferences("player432", Context.MODE_PRIVATE).edit()
            .putBoolean("bedtime_enabled", bedtimeEnabled)
            .putInt("bedtime_hour", bedtimeHour)
            .putInt("bedtime_min", bedtimeMinute)
            .putString("bedtime_target", bedtimeTargetId)
            .putBoolean("wake_enabled", wakeEnabled)
            .putInt("wake_hour", wakeHour)
            .putInt("wake_min", wakeMinute)
            .apply()
    }

    /** Whether the system allows exact alarms (API 31+). If not, we fall back to an
     *  inexact alarm. */
    fun canScheduleExact(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).canScheduleExactAlarms()

    /** Epoch millis of the next occurrence of hour:minute (today if still ahead, else tomorrow). */
    private fun nextTriggerMillis(hour: Int, minute: Int): Long {
        val cal = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }
        // Uses <= so a time equal to now moves to tomorrow. For example, at 23:00 a 22:30 setting
        // fires at 22:30 the next day. Adding DAY_OF_YEAR rolls over month and year ends.
        if (cal.timeInMillis <= System.currentTimeMillis()) cal.add(Calendar.DAY_OF_YEAR, 1)
        return cal.timeInMillis
    }

    /**
     * A PendingIntent matches on request code plus intent, so cancel() only finds the alarm armed
     * with the same code and receiver class. FLAG_UPDATE_CURRENT makes re-arming replace the alarm
     * instead of adding a second one.
     */
    private fun pendingIntent(context: Context, code: Int, cls: Class<*>): PendingIntent =
        PendingIntent.getBroadcast(
            context, code, Intent(context, cls),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    private fun setAlarm(context: Context, code: Int, cls: Class<*>, triggerAt: Long) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pi = pendingIntent(context, code, cls)
        if (canScheduleExact(context)) {
            // This is a one-shot alarm, so the next day needs another arm call.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
        } else {
            // The inexact alarm may fire late but still runs in Doze.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
        }
    }

    private fun cancelAlarm(context: Context, code: Int, cls: Class<*>) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(pendingIntent(context, code, cls))
    }

    /** Arm or cancel the bedtime alarm to match the saved settings. */
    fun armBedtime(context: Context) {
        // Persist first so that rearmAll, after a process restart, arms from the same settings.
        save(context)
        if (bedtimeEnabled) setAlarm(context, REQ_BEDTIME, BedtimeReceiver::class.java, nextTriggerMillis(bedtimeHour, bedtimeMinute))
        else cancelAlarm(context, REQ_BEDTIME, BedtimeReceiver::class.java)
    }

    /** Arm or cancel the wake alarm to match the saved settings. */
    fun armWake(context: Context) {
        save(context)
        if (wakeEnabled) setAlarm(context, REQ_WAKE, WakeReceiver::class.java, nextTriggerMillis(wakeHour, wakeMinute))
        else cancelAlarm(context, REQ_WAKE, WakeReceiver::class.java)
    }

    /** Re-arm both from saved settings. */
    fun rearmAll(context: Context) {
        // Load first, or re-arming after a cold start would save and arm the hard-coded defaults.
        load(context)
        armBedtime(context)
        armWake(context)
    }

    // ---- target configs fired by the receivers -------------------------------

    /** Built-in Deep Sleep glide — bedtime fallback when no saved ritual matches the target. */
    fun deepSleepConfig() = ToneConfig(
        title = "Deep Sleep", subtitle = "Bedtime handoff · 10 → 1.5 Hz", mode = ToneMode.BINAURAL,
        carrierHz = 200.0,
        beatStart = 10.0, beatEnd = 1.5, durationSec = 20L * 60L
    )

    /** Start the bedtime target: a matching saved ritual with its own volumes and
     *  ambience; otherwise Deep Sleep with the "night" sound bed. */
    fun startBedtimeTarget(context: Context) {
        // A deleted ritual or the built-in target id finds no match and falls through to Deep
        // Sleep.
        val r = AppStore.rituals.firstOrNull { it.id == bedtimeTargetId }
        if (r != null) {
            // Apply the ritual's saved volumes before starting
            ToneController.updateToneVolume(r.toneVolume)
            // Set the volumes before the wind-down so the session starts at the preset levels.
            ToneController.updateAmbienceVolume(r.ambienceVolume)
            Handoff.windDown(context, r.toConfig(), r.ambience)
        } else {
            Handoff.windDown(context, deepSleepConfig(), "night")
        }
    }

    /** The Wake-Up alarm tone — Alpha→Beta climb, fading IN. */
    fun wakeConfig() = ToneConfig(
        title = "Wake-Up Session", subtitle = "Alpha → Beta rise · volume swells over 5 min",
        mode = ToneMode.BINAURAL, carrierHz = 220.0,
        beatStart = 10.0, beatEnd = 24.0, durationSec = 5L * 60L,
        gainStart = 0.04f, gainRampSec = 300L
    )

    /** Fire the wake alarm NOW: nudge the stream volume up toward a comfortable level
     *  (only if it's below), then start the Wake-Up session. */
    fun fireWake(context: Context) {
        try {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val stream = AudioManager.STREAM_MUSIC
            // This is 60% of max, truncated. For example, a max of 15 gives 9. The volume is only
            // ever raised, never lowered, and flags 0 shows no volume UI.
            val target = (am.getStreamMaxVolume(stream) * 0.6f).toInt()
            if (am.getStreamVolume(stream) < target) am.setStreamVolume(stream, target, 0)
        } catch (_: Throwable) { /* best-effort */ }
        // Runs even if the volume change threw, so the alarm still sounds.
        ToneController.startTone(context, wakeConfig())
    }
}
