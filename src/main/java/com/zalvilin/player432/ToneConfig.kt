/*
 * Immutable settings for one playback, which ToneController passes to engine.start and keeps as
 * activeConfig while it plays.
 */
package com.zalvilin.player432

/**
 * Every field except title has a default, so callers name only the values they change.
 */
data class ToneConfig(
    val title: String,
    val subtitle: String = "",
    val mode: ToneMode = ToneMode.TONE,
    val toneFreq: Double = 432.0,
    val freqList: List<Double> = emptyList(),
    val stepSec: Int = 45,
    // entrainment
    val carrierHz: Double = 200.0,
    val beatStart: Double = 10.0,
    val beatEnd: Double = 10.0,
    val wander: Boolean = false,
    // timing
    val durationSec: Long = 0L,
    // opening gain
    val gainStart: Float = 1.0f,
    val gainRampSec: Long = 0L,
)
