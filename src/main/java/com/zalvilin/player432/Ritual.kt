package com.zalvilin.player432

import java.util.UUID

/**
 * A named, reusable ritual preset: a tone ([ToneConfig]) plus its mix — the tone
 * volume, an optional ambience layer + ITS volume, and a target duration. Saved
 * rituals can be re-run or used by the scheduled bedtime routine; the tone and
 * ambience volumes are part of the preset.
 */
data class Ritual(
    val id: String,
    val name: String,
    val mode: String,          // ToneMode name
    val toneFreq: Double,
    val freqList: List<Double>,
    val stepSec: Int,
    val carrierHz: Double,
    val beatStart: Double,
    val beatEnd: Double,
    val wander: Boolean,
    val durationSec: Long,     // target session length
    val ambience: String?,     // ambience layer name, or null for none
    val toneVolume: Float,
    val ambienceVolume: Float
) {
    /**
     * Fields a Ritual doesn't store, such as the fade-in settings, take ToneConfig's defaults, and
     * the description is always "Saved ritual".
     */
    fun toConfig(): ToneConfig {
        // Unknown mode names fall back to a plain tone
        val toneMode = runCatching { ToneMode.valueOf(mode) }.getOrDefault(ToneMode.TONE)
        return ToneConfig(
            title = name, subtitle = "Saved ritual",
            mode = toneMode, toneFreq = toneFreq, freqList = freqList, stepSec = stepSec,
            carrierHz = carrierHz, beatStart = beatStart, beatEnd = beatEnd,
            wander = wander, durationSec = durationSec
        )
    }

    companion object {
        /**
         * Each call gets a fresh random UUID, so saving the same config twice gives two rituals
         * with different ids. The given name replaces cfg.name.
         */
        fun fromConfig(name: String, cfg: ToneConfig, ambience: String?, toneVolume: Float, ambienceVolume: Float) = Ritual(
            id = UUID.randomUUID().toString(), name = name,
            mode = cfg.mode.name, toneFreq = cfg.toneFreq, freqList = cfg.freqList,
            stepSec = cfg.stepSec, carrierHz = cfg.carrierHz,
            beatStart = cfg.beatStart, beatEnd = cfg.beatEnd, wander = cfg.wander,
            durationSec = cfg.durationSec, ambience = ambience,
            toneVolume = toneVolume, ambienceVolume = ambienceVolume
        )
    }
}
