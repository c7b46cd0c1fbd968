package com.zalvilin.player432

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Player → tone handoff: fades out and pauses the music if it is playing,
 * then starts the tone (and the ambience, if one is given).
 */
object Handoff {
    /**
     * SupervisorJob keeps one failed handoff from cancelling the scope for later calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun windDown(context: Context, cfg: ToneConfig, ambience: String?) {
        // Application context, so the coroutine never holds on to an Activity.
        val ctx = context.applicationContext
        scope.launch {
            // Any error reading the player counts as not playing, so the tone still starts.
            val playing = try { PlayerBridge.player?.isPlaying == true } catch (e: Throwable) { false }
            if (playing) {
                // ~20s linear fade of the music volume factor.
                val startFactor = VolumeBus.musicFactor
                // 40 steps of 500 ms give about 20 s.
                val steps = 40
                repeat(steps) { i ->
                    VolumeBus.musicFactor = startFactor * (1f - (i + 1).toFloat() / steps)
                    delay(500L)
                }
                try { PlayerBridge.player?.pause() } catch (e: Throwable) {}
            }
            // Reset even without a fade, so later playback is not left muted.
            VolumeBus.musicFactor = 1f
            ToneController.startTone(ctx, cfg)
            if (ambience != null) ToneController.setAmbience(ctx, ambience)
        }
    }
}
