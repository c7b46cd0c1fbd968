package com.zalvilin.player432

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Synthesis engine:
 *
 *  TONE       single oscillator at toneFreq.
 *  BINAURAL   L ear = carrier − beat/2, R ear = carrier + beat/2.
 *  ISOCHRONIC a single carrier gated by a squared raised sine at the beat
 *             rate. Mono, no stereo needed.
 *  SEQUENCE   walks the frequency list with a single oscillator,
 *             crossfading up to 4 s at each step boundary.
 *
 * All modes run ~2.5 s of linear fade-in and a ~3 s fade-out at stops,
 * so nothing ever starts or stops with a click.
 */
class ToneEngine {

    companion object {
        private const val SR = 44100
        private const val FADE_IN_SEC = 2.5
        private const val FADE_OUT_SEC = 3.0
        // Peak-amplitude safety cap.
        const val SAFETY_CAP = 0.4f
    }

    @Volatile var config: ToneConfig? = null
        private set
    @Volatile var isRunning = false
        private set
    @Volatile var isPaused = false
    /** User master volume 0..1 (the hard safety ceiling is applied on top). */
    @Volatile var userVolume = 0.8f
    /** Sleep-timer envelope multiplier 0..1. */
    @Volatile var sleepFade = 1f
    /** Elapsed synthesized time in seconds. */
    @Volatile var elapsedSec = 0.0
    /** What is currently synthesized. */
    @Volatile var currentFreq = 0.0
    @Volatile var currentBeat = 0.0

    var onFinished: (() -> Unit)? = null

    private var thread: Thread? = null
    @Volatile private var stopRequested = false
    @Volatile private var fadingOut = false
    private var fadeOutStartFrame = -1L

    // ---------- lifecycle ----------

    fun start(cfg: ToneConfig) {
        // Stopping first ensures only one loop owns an AudioTrack at a time.
        stop(immediate = true)
        config = cfg
        stopRequested = false
        fadingOut = false
        fadeOutStartFrame = -1L
        isPaused = false
        isRunning = true
        val t = Thread({ runLoop(cfg) }, "ToneEngine")
        t.start()
        thread = t
    }

    fun pause() { isPaused = true }
    fun resume() { isPaused = false }

    /** @param immediate fast stop vs a faded-out stop. */
    fun stop(immediate: Boolean = false) {
        val t = thread ?: run { isRunning = false; return }
        if (immediate) {
            stopRequested = true   // loop bails and releases the track
            t.join(600)
        } else {
            fadingOut = true       // audio loop fades out, then stops itself
            // This waits 3000 ms of fade plus 800 ms of slack. The flags below are cleared even if
            // the join times out, unless a newer start() has replaced the thread.
            t.join((FADE_OUT_SEC * 1000).toLong() + 800)
        }
        synchronized(this) {
            // A start() that came in while this stop waited owns the engine now: its state stays.
            if (thread !== t) return
            thread = null
            isRunning = false
            isPaused = false
        }
    }

    // ---------- synthesis ----------

    /** Binaural beat (Hz) at audio-time t. */
    private fun beatAt(cfg: ToneConfig, t: Double): Double {
        val base = if (cfg.durationSec > 0) {
            val u = (t / cfg.durationSec).coerceIn(0.0, 1.0)
            // For example, u = 0.25 gives e = 0.15625 and u = 0.5 gives e = 0.5.
            val e = u * u * (3 - 2 * u)     // smoothstep ease
            cfg.beatStart + (cfg.beatEnd - cfg.beatStart) * e
        } else cfg.beatStart
        var b = base
        if (cfg.wander) {
            // The wander periods are 47 s and 19 s, with a combined swing of up to ±2.5 Hz.
            b += sin(t / 47.0 * 2 * PI) * 1.6 + sin(t / 19.0 * 2 * PI + 1.3) * 0.9
        }
        // The 0.3 Hz floor keeps wander or a low ramp from driving the beat to zero or below.
        return max(0.3, b)
    }

    private fun runLoop(cfg: ToneConfig) {
        val minBuf = AudioTrack.getMinBufferSize(
            SR, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT
        )
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(SR)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                    .build()
            )
            .setBufferSizeInBytes(minBuf * 4)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        track.play()

        // Phase accumulators; audio is rendered in 512-frame stereo chunks.
        val chunk = 512
        // Samples are interleaved L,R, so this holds 1024 shorts.
        val buf = ShortArray(chunk * 2)
        var phL = 0.0
        var phR = 0.0
        var phS = 0.0       // sequence crossfade partner phase
        var stepIndex = 0   // sequence step that phL plays
        var frame = 0L      // global frame counter
        var finished = false

        try {
            loop@ while (!stopRequested) {
                var i = 0
                while (i < chunk) {
                    val t = frame.toDouble() / SR
                    elapsedSec = t

                    // ---- global gain envelope (never click in or out) ----
                    var env = min(1.0, t / FADE_IN_SEC)
                    if (cfg.gainRampSec > 0) {
                        // ramp from gainStart up to full gain
                        val u = (t / cfg.gainRampSec).coerceIn(0.0, 1.0)
                        // For example, gainStart 0.2 with a 60 s ramp gives 0.6 at t = 30 s.
                        env *= cfg.gainStart + (1f - cfg.gainStart) * u
                    }
                    if (cfg.durationSec > 0 && t >= cfg.durationSec) {
                        if (!fadingOut) fadingOut = true
                    }
                    if (fadingOut) {
                        // This is latched once per start(), which resets it to -1.
                        if (fadeOutStartFrame < 0) fadeOutStartFrame = frame
                        // The fade is counted in frames from the first faded frame: 3.0 s × 44100
                        // = 132300 frames. For example, 66150 frames in gives 0.5.
                        val fOut = 1.0 - (frame - fadeOutStartFrame) / (FADE_OUT_SEC * SR)
                        env *= fOut.coerceIn(0.0, 1.0)
                        // Only this path sets finished, so onFinished fires only after a completed
                        // fade-out and never after an immediate stop or an exception.
                        if (fOut <= 0.0) { stopRequested = true; finished = true }
                    }
                    // Full volume peaks at 0.4 of full scale, about ±13107.
                    val level = userVolume * sleepFade * SAFETY_CAP * env

                    var l = 0.0
                    var r = 0.0
                    // While paused or near-silent the phases are held, but frame still increments
                    // below, so t, elapsedSec and the duration timer keep running through a pause.
                    if (isPaused || level <= 0.0001) {
                        // silent: phases are held
                    } else when (cfg.mode) {
                        ToneMode.TONE -> {
                            currentFreq = cfg.toneFreq; currentBeat = 0.0
                            phL += 2 * PI * cfg.toneFreq / SR
                            l = sin(phL); r = l
                        }
                        ToneMode.BINAURAL -> {
                            val beat = beatAt(cfg, t)
                            currentBeat = beat; currentFreq = cfg.carrierHz
                            phL += 2 * PI * (cfg.carrierHz - beat / 2) / SR
                            phR += 2 * PI * (cfg.carrierHz + beat / 2) / SR
                            l = sin(phL); r = sin(phR)
                        }
                        ToneMode.ISOCHRONIC -> {
                            val beat = beatAt(cfg, t)
                            currentBeat = beat; currentFreq = cfg.carrierHz
                            phL += 2 * PI * cfg.carrierHz / SR
                            // squared raised-sine gate with a 12% floor so the
                            // carrier never fully dies between pulses
                            val phBeat = 2 * PI * beat * t
                            val gate = 0.5 * (1 + sin(phBeat))
                            // This maps gate 0..1 to a gain of 0.12..1.0.
                            val shaped = 0.12 + gate * gate * 0.88
                            l = shaped * sin(phL); r = l
                        }
                        ToneMode.SEQUENCE -> {
                            var freqs = cfg.freqList
                            // Falling back to toneFreq keeps freqs non-empty, so the modulo below
                            // never divides by zero.
                            if (freqs.isEmpty()) freqs = listOf(cfg.toneFreq)
                            val stepFloat = t / cfg.stepSec
                            // The index wraps, so the list repeats for as long as playback runs.
                            val si = stepFloat.toInt() % freqs.size
                            val cur = freqs[si]
                            currentFreq = cur; currentBeat = 0.0
                            // At a step boundary the partner, faded fully in, carries on as the
                            // main oscillator, so the output keeps its phase.
                            if (si != stepIndex) { phL = phS; stepIndex = si }
                            phL += 2 * PI * cur / SR
                            // 4 s (max) crossfade at the boundary
                            val xf = min(4.0, cfg.stepSec / 4.0)
                            val posInStep = t - stepFloat.toInt() * cfg.stepSec
                            // The partner phase advances every frame, even outside the crossfade
                            // window.
                            phS += 2 * PI * freqs[(si + 1) % freqs.size] / SR
                            val mixIn = if (posInStep > cfg.stepSec - xf) {
                                (posInStep - (cfg.stepSec - xf)) / xf
                            } else 0.0
                            if (mixIn > 0) {
                                l = sin(phL) * (1 - mixIn) + sin(phS) * mixIn
                                r = l
                            } else {
                                l = sin(phL); r = l
                            }
                        }
                    }

                    // The clamp is symmetric, so -32768 is never written.
                    buf[i * 2] = (l * level * Short.MAX_VALUE).toInt()
                        .coerceIn(-Short.MAX_VALUE, Short.MAX_VALUE.toInt()).toShort()
                    buf[i * 2 + 1] = (r * level * Short.MAX_VALUE).toInt()
                        .coerceIn(-Short.MAX_VALUE, Short.MAX_VALUE.toInt()).toShort()
                    frame++
                    i++
                }
                // blocking write provides the wall-clock pacing for the loop
                var written = 0
                while (written < buf.size) {
                    // Checking here lets an immediate stop skip the remaining blocking writes, and
                    // the final chunk is dropped.
                    if (stopRequested) break@loop
                    val n = track.write(buf, written, buf.size - written)
                    // A zero or negative write result drops the rest of this chunk.
                    if (n <= 0) break
                    written += n
                }
            }
        } catch (e: Exception) {
            // a synthesis or write failure just ends playback
        } finally {
            runCatching { track.stop() }
            runCatching { track.release() }
            isRunning = false
            // This callback runs on the ToneEngine thread.
            if (finished) onFinished?.invoke()   // only a completed fade-out calls done
        }
    }
}
