package com.zalvilin.player432

/** A440 -> A432 pitch down, kept as a ratio. */
object Tuning {
    /** 432 / 440 = pure ~31.77 cent pitch drop (transposition). */
    const val RATIO = 432.0 / 440.0 // 0.981818...
}
