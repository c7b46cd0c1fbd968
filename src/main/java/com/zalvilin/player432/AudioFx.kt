package com.zalvilin.player432

import android.content.Context
import android.content.SharedPreferences
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * AudioFx — graphic equalizer + bass boost bound to an audio session.
 *
 * Up to 5 equalizer bands are exposed, with center frequencies in Hz and levels
 * in millibels within the device's reported range. Effects attach to the given
 * audio session id (0 is ignored). State persists in the "player432" shared
 * preferences.
 */
object AudioFx {
    var available by mutableStateOf(false)
    var enabled by mutableStateOf(true)
    var bandCount by mutableStateOf(0)
    var bandFreqsHz by mutableStateOf<List<Int>>(emptyList())
    var bandLevelsMb by mutableStateOf<List<Int>>(emptyList())
    var levelRangeMb by mutableStateOf(0 to 0)
    var bassStrength by mutableStateOf(0)

    // The active preset name (null = custom / hand-tuned). Persisted with the
    // other eq_* keys.
    var activePreset by mutableStateOf<String?>(null)

    data class Preset(val name: String, val bands: List<Float>, val bass: Int)

    // Named curves + bass amounts. `bands` are MULTIPLIERS applied to the device's
    // reported ±millibel range (so a preset reads the same on any handset); `bass`
    // is 0..1000 like bassStrength.
    val PRESETS: List<Preset> = listOf(
        Preset("Flat", listOf(0f, 0f, 0f, 0f, 0f), 0),
        Preset("Bass", listOf(0.75f, 0.5f, 0.1f, 0f, 0f), 700),
        Preset("Vocal", listOf(-0.2f, 0.25f, 0.6f, 0.35f, 0f), 0),
        Preset("Treble", listOf(0f, 0f, 0.15f, 0.5f, 0.8f), 0),
        Preset("Zen / Soft", listOf(0.2f, 0.15f, 0f, -0.25f, -0.45f), 150),
    )

    private var equalizer: Equalizer? = null
    private var bassBoost: BassBoost? = null
    private var sessionId = 0
    private var appContext: Context? = null

    fun attach(context: Context, newSessionId: Int) {
        appContext = context.applicationContext
        // Session 0 is ignored, and rebinding to the current session does nothing. appContext is
        // still refreshed, so persist() keeps working.
        if (newSessionId == 0 || (newSessionId == sessionId && equalizer != null)) return
        sessionId = newSessionId
        try {
            // The old effects are released before the new session's effects are created, and
            // forgotten, so a failed creation leaves none that a later attach takes for live.
            equalizer?.release(); bassBoost?.release()
            equalizer = null; bassBoost = null
            val eq = Equalizer(0, newSessionId)
            val bb = try { BassBoost(0, newSessionId) } catch (e: Throwable) { eq.release(); throw e }
            equalizer = eq; bassBoost = bb
            // Capped at 5 because each preset defines five band multipliers.
            bandCount = minOf(eq.numberOfBands.toInt(), 5)
            // getCenterFreq reports milliHertz, so 60000 becomes 60 Hz.
            bandFreqsHz = (0 until bandCount).map { eq.getCenterFreq(it.toShort()) / 1000 }
            val range = eq.bandLevelRange
            levelRangeMb = range[0].toInt() to range[1].toInt()
            loadPersisted()
            available = true
        } catch (_: Throwable) {
            available = false // effects could not be created for this session
        }
    }

    private fun loadPersisted() {
        val ctx = appContext ?: return; val eq = equalizer ?: return
        val prefs: SharedPreferences = ctx.getSharedPreferences("player432", Context.MODE_PRIVATE)
        enabled = prefs.getBoolean("eq_enabled", true)
        // With nothing saved, the preset defaults to Flat. Saved levels without a preset are
        // hand-tuned (persist removes the key for null).
        activePreset = prefs.getString("eq_preset", if (prefs.contains("eq_levels")) null else "Flat")
        val saved = prefs.getString("eq_levels", null)?.split(",")
            ?.mapNotNull { it.toIntOrNull() } ?: emptyList()
        // Each band takes its saved level by index. Missing or unparseable entries fall back to
        // the device's current level.
        bandLevelsMb = (0 until bandCount).map { i -> saved.getOrNull(i) ?: eq.getBandLevel(i.toShort()).toInt() }
        bassStrength = prefs.getInt("eq_bass", 0)
        // Pushes the restored state to the effects without persisting it again.
        apply()
    }

    private fun persist() {
        val ctx = appContext ?: return
        // apply() writes asynchronously. The in-memory state is already updated.
        ctx.getSharedPreferences("player432", Context.MODE_PRIVATE).edit()
            .putBoolean("eq_enabled", enabled)
            .putString("eq_levels", bandLevelsMb.joinToString(","))
            .putInt("eq_bass", bassStrength)
            .putString("eq_preset", activePreset)
            .apply()
    }

    fun apply() {
        val eq = equalizer ?: return; val bb = bassBoost ?: return
        try {
            eq.setEnabled(enabled)
            // Stored levels beyond the device's band count are skipped.
            bandLevelsMb.forEachIndexed { i, mb -> if (i < eq.numberOfBands.toInt()) eq.setBandLevel(i.toShort(), mb.toShort()) }
            bb.setEnabled(enabled)
            // Strength is only written when the device supports setting it.
            if (bb.strengthSupported) bb.setStrength(bassStrength.toShort())
        } catch (_: Throwable) { /* effect failures are ignored */ }
    }

    fun setEnabledState(on: Boolean) { enabled = on; apply(); persist() }

    fun setBand(index: Int, levelMb: Int) {
        // An out-of-range index leaves the levels unchanged but still clears the preset and
        // persists.
        val list = bandLevelsMb.toMutableList(); if (index in list.indices) list[index] = levelMb
        bandLevelsMb = list; activePreset = null; apply(); persist()
    }

    fun setBass(strength: Int) { bassStrength = strength.coerceIn(0, 1000); activePreset = null; apply(); persist() }

    /** Apply a named preset: each band multiplier scales the device's level range
     *  (upper bound for positive, lower bound for negative), bass is set as given,
     *  and effects are switched on if they were off. */
    fun applyPreset(preset: Preset) {
        val (lo, hi) = levelRangeMb
        // With range (-1500, 1500), multiplier 0.75 gives 1125 mB and -0.2 gives -300 mB. toInt
        // truncates toward zero.
        bandLevelsMb = (0 until bandCount).map { i ->
            val m = preset.bands.getOrElse(i) { 0f }
            (if (m >= 0f) hi * m else lo * -m).toInt()
        }
        bassStrength = preset.bass
        activePreset = preset.name
        if (!enabled) enabled = true
        apply()
        persist()
    }

}
