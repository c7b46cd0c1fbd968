package com.zalvilin.player432

/**
 * How A440 content is realized at A432.
 *
 * A440 and A432 are the same intervals at different reference Hz. Shifting a
 * 440 Hz track to 432 = scale by 432/440 (-31.77 cents). There are two ways:
 *
 * - PITCH      : tempo stays unchanged; only the pitch drops ~32 cents.
 * - VARISPEED  : slow the whole track; pitch drops naturally, tempo slows too.
 * - OFF        : original A440 playback.
 */
enum class TuningMode { OFF, PITCH, VARISPEED }
