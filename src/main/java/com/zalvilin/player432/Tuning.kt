package com.zalvilin.player432

import androidx.media3.common.PlaybackParameters

/** A440 -> A432 pitch down, kept as a ratio. */
object Tuning {
    /** 432 / 440 = pure ~31.77 cent pitch drop (transposition). */
    const val RATIO = 432.0 / 440.0 // 0.981818...
}

/** Map a tuning mode to the ExoPlayer parameters that realize it. */
fun playbackParametersFor(mode: TuningMode): PlaybackParameters = when (mode) {
    TuningMode.OFF -> PlaybackParameters(1f, 1f)
    // The arguments are speed, then pitch. VARISPEED also slows tempo, so a 300 s track plays for
    // about 305.6 s.
    TuningMode.PITCH -> PlaybackParameters(1f, Tuning.RATIO.toFloat())
    TuningMode.VARISPEED -> PlaybackParameters(Tuning.RATIO.toFloat(), Tuning.RATIO.toFloat())
}

fun tuningLabel(mode: TuningMode) = when (mode) {
    TuningMode.OFF -> "A440 · Original"
    TuningMode.PITCH -> "A432 · Pitch"
    TuningMode.VARISPEED -> "A432 · Varispeed"
}
