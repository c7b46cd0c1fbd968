/*
 * Holds the music volume and crossfade settings as Compose state shared across the app; initPrefs
 * loads them from shared preferences, and each setter clamps the value, updates the state and
 * saves it.
 */
package com.zalvilin.player432

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import kotlin.ranges.coerceIn

/** Global transient music factor + persisted music prefs. */
object VolumeBus {
    var musicFactor by mutableFloatStateOf(1f)   // transient, not persisted
    var musicUserVolume by mutableFloatStateOf(1f)
    var crossfadeSec by mutableIntStateOf(0)

    /**
     * Until this runs, the state keeps its defaults of full volume and no crossfade.
     */
    fun initPrefs(context: Context) {
        val p = context.getSharedPreferences("player432", Context.MODE_PRIVATE)
        crossfadeSec = p.getInt("crossfade_sec", 0)
        musicUserVolume = p.getFloat("music_user_volume", 1f).coerceIn(0f, 1f)
    }

    fun setMusicVolume(context: Context, v: Float) {
        musicUserVolume = v.coerceIn(0f, 1f)
        context.getSharedPreferences("player432", Context.MODE_PRIVATE).edit()
            .putFloat("music_user_volume", musicUserVolume).apply()
    }

    fun setCrossfade(context: Context, seconds: Int) {
        // Clamped to 0–12 seconds, so 20 is stored as 12.
        crossfadeSec = seconds.coerceIn(0, 12)
        context.getSharedPreferences("player432", Context.MODE_PRIVATE).edit()
            .putInt("crossfade_sec", crossfadeSec).apply()
    }
}
