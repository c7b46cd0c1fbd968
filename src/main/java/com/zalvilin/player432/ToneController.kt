package com.zalvilin.player432

import android.content.Context
import android.media.AudioManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Shared app-level audio singleton owning the tone engine and the ambience player.
object ToneController {
    val engine = ToneEngine()
    private var ambiencePlayer: AmbiencePlayer? = null

    var activeConfig by mutableStateOf<ToneConfig?>(null)
    var isPlaying by mutableStateOf(false)
    var isPaused by mutableStateOf(false)

    var toneVolume by mutableFloatStateOf(0.8f)
    var ambienceName by mutableStateOf<String?>(null)
    var ambienceVolume by mutableFloatStateOf(0.7f)

    var elapsedSec by mutableLongStateOf(0L)
    var currentBeat by mutableStateOf(0.0)
    var currentFreq by mutableStateOf(0.0)

    var onToneStarted: (() -> Unit)? = null

    private var syncThread: Thread? = null

    // Layer mode, persisted in shared preferences
    var layerMode by mutableStateOf(true)

    fun initPrefs(context: Context) {
        layerMode = context.getSharedPreferences("player432", Context.MODE_PRIVATE)
            .getBoolean("layer_mode", true)
    }

    fun setLayerMode(context: Context, on: Boolean) {
        layerMode = on
        context.getSharedPreferences("player432", Context.MODE_PRIVATE)
            .edit().putBoolean("layer_mode", on).apply()
    }

    /**
     * Truncates toward zero, so 0.8 becomes 80 and 0.559 becomes 55.
     */
    val volumePercent: Int get() = (toneVolume * 100).toInt()

    private fun ambience(context: Context): AmbiencePlayer {
        // Created lazily on first use and then reused, so only one AmbiencePlayer exists.
        if (ambiencePlayer == null) ambiencePlayer = AmbiencePlayer(context)
        return ambiencePlayer!!
    }

    fun startTone(context: Context, cfg: ToneConfig) {
        // Fires before the engine starts.
        onToneStarted?.invoke()
        engine.userVolume = toneVolume
        engine.sleepFade = SleepTimer.fadeFactor
        // May run on the engine's thread, not the caller's.
        engine.onFinished = { syncFromEngine(finished = true) }
        engine.start(cfg)
        activeConfig = cfg
        isPlaying = true
        isPaused = false
        ToneService.start(context)
        syncLoop()
    }

    fun togglePause(context: Context) {
        // Pause the tone engine as well as the ambience layer.
        if (isPaused) { engine.resume(); ambiencePlayer?.resume() }
        else { engine.pause(); ambiencePlayer?.pause() }
        isPaused = !isPaused
        ToneService.start(context)
    }

    fun stopAll(context: Context) {
        // Stop the engine on a background thread so the calling thread isn't blocked.
        Thread { engine.stop() }.start()
        ambiencePlayer?.stop()
        ambienceName = null
        activeConfig = null
        isPlaying = false
        isPaused = false
        ToneService.stop(context)
    }

    fun updateToneVolume(v: Float) {
        toneVolume = v
        engine.userVolume = v
    }

    fun stepVolume(dir: Int) {
        val step = 0.10f
        // Ten percent per step, clamped: 0.75 goes up to 0.85, and 0.95 goes up to 1.0.
        updateToneVolume((toneVolume + dir * step).coerceIn(0f, 1f))
        if (ambienceName != null) {
            ambienceVolume = (ambienceVolume + dir * step).coerceIn(0f, 1f)
            ambiencePlayer?.volume = ambienceVolume
        }
    }

    fun setAmbience(context: Context, name: String?) {
        ambienceName = name
        if (name == null) {
            ambiencePlayer?.stop()
        } else {
            onToneStarted?.invoke()
            ambience(context).volume = ambienceVolume
            ambience(context).play(name)
            // Skipped while paused, so togglePause can resume ambience together with the tone.
            if (!isPaused) ambience(context).resume()
            ToneService.start(context)
        }
        // The service keeps running while either a tone or an ambience remains.
        if (activeConfig == null && name == null) ToneService.stop(context)
    }

    fun updateAmbienceVolume(v: Float) {
        ambienceVolume = v
        ambiencePlayer?.volume = v
    }

    val hasAudio: Boolean get() = activeConfig != null || ambienceName != null

    internal fun syncFromEngine(finished: Boolean = false) {
        // Clear the playback state once the engine has finished.
        if (finished) {
            activeConfig = null
            isPlaying = false
            isPaused = false
            elapsedSec = 0
        }
    }

    private fun syncLoop() {
        // A running poller may have seen the engine's brief stop inside a restart and be on its
        // way out, so it is replaced by a new one.
        syncThread?.interrupt()
        syncThread = Thread {
            while (engine.isRunning) {
                elapsedSec = engine.elapsedSec.toLong()
                currentBeat = engine.currentBeat
                currentFreq = engine.currentFreq
                // Re-read on each roughly 400 ms tick, so sleep timer changes reach a tone that is
                // already playing, but not one that stopAll is fading out.
                if (activeConfig != null) engine.sleepFade = SleepTimer.fadeFactor
                try { Thread.sleep(400) } catch (_: InterruptedException) { break }
            }
            // Catches an engine stop that did not clear state through onFinished. A null
            // activeConfig means stopAll or the callback already cleared it.
            if (!engine.isRunning && activeConfig != null) syncFromEngine(finished = true)
        }.also { it.start() }
    }

    fun applySleepFade() { engine.sleepFade = SleepTimer.fadeFactor }

    fun audioManager(context: Context): AudioManager =
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
}
