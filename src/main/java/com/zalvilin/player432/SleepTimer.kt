package com.zalvilin.player432

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object SleepTimer {
    var active by mutableStateOf(false)
    var remainingSec by mutableLongStateOf(0L)
    var totalSec by mutableLongStateOf(0L)
    private var job: Job? = null

    var onExpireMusic: (() -> Unit)? = null
    var onExpireTones: (() -> Unit)? = null
    /** Optional: hook so we can fade music volume */
    var musicVolumeHook: ((Float) -> Unit)? = null

    // Shared fade factor for intentional fades (sleep timer, etc.)
    @Volatile var fadeFactor: Float = 1f

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private const val FADE_MS = 30_000L

    fun start(minutes: Int) {
        // Cancels any running countdown first so only one job runs, and restores full volume.
        cancel()
        // Zero or negative minutes just stop the timer.
        if (minutes <= 0) return
        totalSec = minutes * 60L
        remainingSec = totalSec
        active = true
        fadeFactor = 1f

        job = scope.launch {
            val t0 = System.currentTimeMillis()
            // Example: 5 minutes gives endAt = t0 + 300000 ms.
            val endAt = t0 + minutes * 60_000L
            while (true) {
                val now = System.currentTimeMillis()
                val left = endAt - now
                if (left <= 0) break
                // Truncates, so 1999 ms left shows 1 second.
                remainingSec = left / 1000
                // Fade when <= 30s remaining
                val f = when {
                    // Linear fade over the last 30 s: 15000 ms left gives 0.5.
                    left <= FADE_MS -> (left.toFloat() / FADE_MS).coerceIn(0f, 1f)
                    else -> 1f
                }
                // Under cancel's lock, so a cancel that restored full volume is never undone here.
                synchronized(this@SleepTimer) {
                    if (isActive) {
                        fadeFactor = f
                        musicVolumeHook?.invoke(fadeFactor)
                        ToneController.applySleepFade()
                    }
                }
                // Polls every 250 ms, so expiry can lag by up to that.
                delay(250)
            }
            // The hooks reach the MediaController, which only takes calls on the main thread.
            withContext(Dispatchers.Main) { expire() }
        }
    }

    private fun expire() {
        active = false
        remainingSec = 0
        onExpireMusic?.invoke()
        onExpireTones?.invoke()
        // Volume goes back to full only after the stop callbacks have run. A stopping tone keeps
        // its faded level through its own fade-out; the next tone starts at full volume.
        musicVolumeHook?.invoke(1f)
        fadeFactor = 1f
    }

    @Synchronized
    fun cancel() {
        job?.cancel(); job = null
        active = false
        remainingSec = 0
        fadeFactor = 1f
        musicVolumeHook?.invoke(1f)
        ToneController.applySleepFade()
    }
}
