/*
 * Starts a binaural tone from a session preset. When invoked, it builds a ToneConfig from the
 * preset's name, program, carrier, beat range and wander, plus a duration in minutes, and hands it
 * to ToneController.startTone.
 */
package com.zalvilin.player432

import android.content.Context

internal class StartToneAction(
    private val context: Context,
    private val preset: SessionPreset,
    private val effectiveMinutes: Int
) : Function0<Unit> {
    override operator fun invoke() {
        // The duration is converted to a Long before multiplying by 60 so large minute values
        // cannot overflow Int. For example, 20 minutes becomes 1200 seconds.
        ToneController.startTone(
            this.context,
            ToneConfig(
                this.preset.name,
                this.preset.program,
                ToneMode.BINAURAL,
                carrierHz = this.preset.carrierHz,
                beatStart = this.preset.beatStart,
                beatEnd = this.preset.beatEnd,
                wander = this.preset.wander,
                durationSec = this.effectiveMinutes.toLong() * 60
        ))
    }
}
