/*
 * Plays the Frequencies screen's tones while an AudioTap records what is written to AudioTrack,
 * then checks the measured left and right frequencies. It also covers the custom tone's number
 * check, pause and stop, a tone started while the last one is stopping, click-free sequence steps
 * and ambience switching. The last test points AmbiencePack at a local StubServer to see which
 * downloaded recordings are kept. The helpers open the tab, scroll to a row before tapping it, and
 * stop playback through the stop button.
 */
package com.zalvilin.player432

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowAudioTrack
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs

@RunWith(AndroidJUnit4::class)
class FrequenciesTest {
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun open() = rule.onNodeWithText("Frequencies").performClick()
    private fun stop() {
        // The stop button may be off screen in the lazy list, so the first scrollable container is
        // scrolled to it before the click.
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasContentDescription("stop"))
        rule.onNodeWithContentDescription("stop").performSemanticsAction(SemanticsActions.OnClick)
    }
    private fun tap(text: String) {
        rule.scrollListTo(text)
        rule.onNodeWithText(text).performClick()
    }

    @Test
    fun aCategoryPlaysAPure432HzSineWithItsAmbience() {
        open()
        // The tap is created before the tone starts, so its recording begins with the tone and
        // includes the 0.5 s to 1.5 s window that frequencies() measures.
        val tap = AudioTap()
        tap("Deep Sleep")
        assertEquals("night", ToneController.ambienceName)
        // 1.6 s of audio is enough to cover the 1.5 s point where frequencies() stops reading.
        tap.waitForSecondsOfAudio(1.6)
        val (left, right) = tap.frequencies()
        assertEquals(432.0, left, 0.5)
        assertEquals(432.0, right, 0.5)
    }

    @Test
    fun aBrainwavePresetPutsItsBeatBetweenTheEars() {
        open()
        val tap = AudioTap()
        tap("Alpha · 10 Hz")
        tap.waitForSecondsOfAudio(1.6)
        val (left, right) = tap.frequencies()
        assertEquals(195.0, left, 0.5)
        assertEquals(10.0, right - left, 0.5)
    }

    @Test
    fun theCustomBinauralBeatSplitsItsCarrierBetweenTheEarsForTheChosenMinutes() {
        open()
        rule.scrollListTo("Run binaural beat")
        rule.slideBelow("Carrier start", 320f)
        rule.slideBelow("Beat", 8f)
        rule.slideBelow("Duration", 14f)
        rule.onNodeWithText("14 min").assertExists()
        val tap = AudioTap()
        rule.onNodeWithText("Run binaural beat").performClick()
        // The duration slider's 14 reaches the engine as 14 × 60 = 840 s.
        assertEquals(14 * 60L, ToneController.engine.config!!.durationSec)
        tap.waitForSecondsOfAudio(1.6)
        val (left, right) = tap.frequencies()
        // The 8 Hz beat is split evenly around the 320 Hz carrier: 320 − 4 = 316 Hz on the left
        // and 320 + 4 = 324 Hz on the right.
        assertEquals(316.0, left, 0.5)
        assertEquals(324.0, right, 0.5)
    }

    @Test
    fun theCustomToneStartsOnlyFromANumberAndTheToneCardPausesAndStops() {
        open()
        rule.scrollListTo("Custom single tone")
        rule.onNodeWithText("Hz").performTextReplacement("")
        rule.onNodeWithText("Start").performClick()
        assertNull(ToneController.activeConfig)
        rule.onNodeWithText("Hz").performTextReplacement("abc")
        rule.onNodeWithText("Start").performClick()
        assertNull(ToneController.activeConfig)
        rule.onNodeWithText("Hz").performTextReplacement("300")
        rule.onNodeWithText("Start").performClick()
        assertEquals(300.0, ToneController.activeConfig!!.toneFreq, 0.0)

        rule.scrollListTo("300 Hz pure tone")
        rule.onNodeWithContentDescription("pause").performSemanticsAction(SemanticsActions.OnClick)
        // Pausing must reach both the controller's flag and the engine itself.
        assertTrue(ToneController.isPaused && ToneController.engine.isPaused)
        rule.onNodeWithContentDescription("pause").performSemanticsAction(SemanticsActions.OnClick)
        assertTrue(!ToneController.engine.isPaused)
        rule.onNodeWithContentDescription("stop").performSemanticsAction(SemanticsActions.OnClick)
        assertNull(ToneController.activeConfig)
    }

    @Test
    fun aToneStartedWhileTheLastOneIsStoppingPlaysUntilItsOwnStop() {
        open()
        tap("Alpha · 10 Hz")
        // A device's write can stall: here the first tone's stalls past its stop's whole wait.
        val stalled = AtomicReference<Thread>()
        val release = CountDownLatch(1)
        ShadowAudioTrack.addAudioDataListener { _, _, _ ->
            stalled.compareAndSet(null, Thread.currentThread())
            if (Thread.currentThread() === stalled.get()) { release.await(); throw IllegalStateException("stalled") }
        }
        host.waitFor { stalled.get() != null }
        stop()
        tap("Beta · 18 Hz")
        // The 4.5 s sleep lets the stuck tone's stop run out. Whatever that stop does late must
        // not halt Beta.
        Thread.sleep(4_500)
        assertTrue(ToneController.engine.isRunning)
        assertEquals("Beta · 18 Hz", ToneController.activeConfig?.title)
        stop()
        host.waitFor { !ToneController.engine.isRunning }
        // The stuck write is released only after Beta has stopped, so its thread ends before
        // HostRule's after() runs.
        release.countDown()
    }

    @Test
    fun theChakraSweepWalksItsSequenceAndTheAmbienceGridSwitchesLoops() {
        open()
        tap("Chakra Sweep")
        assertEquals(ToneMode.SEQUENCE, ToneController.activeConfig!!.mode)
        host.waitFor { ToneController.currentFreq == 396.0 }
        // Started again at a tenth of the volume, its steps at 45 s and 90 s pass without a click:
        // the largest step between samples stays a 528 Hz sine's own (about 100).
        rule.scrollListTo("Tone volume")
        rule.slideBelow("Tone volume", 0.1f)
        // Stopping and restarting makes the new run begin at the lowered volume, with the listener
        // counting from its first frame.
        stop()
        host.waitFor { !ToneController.engine.isRunning }
        val frames = AtomicLong()
        val jump = AtomicInteger()
        var last = 0
        ShadowAudioTrack.addAudioDataListener { _, bytes, _ ->
            if (Thread.currentThread().name != "ToneEngine" || frames.get() > 92 * 44100) return@addAudioDataListener
            val samples = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            // Reads every second short, which is the left channel, and keeps the largest jump
            // between neighbouring samples. last carries over between writes, so the edges between
            // buffers are checked too.
            for (i in 0 until samples.limit() step 2) { jump.accumulateAndGet(abs(samples[i] - last), ::maxOf); last = samples[i].toInt() }
            frames.addAndGet(samples.limit() / 2L)
        }
        tap("Chakra Sweep")
        host.waitFor(60) { frames.get() > 92 * 44100 }
        // The limit of 300 leaves headroom above a sine's own largest step but not above an abrupt
        // jump at a step change.
        assertTrue("a jump of ${jump.get()}", jump.get() < 300)
        tap("Rain")
        assertEquals("rain", ToneController.ambienceName)
        tap("Ocean")
        assertEquals("ocean", ToneController.ambienceName)
    }

    @Test
    fun theRealAmbienceRecordingIsFetchedFromTheStorageServerWhenItsSizeMatches() {
        val server = stubs.StubServer()
        System.setProperty("player432.ambience_url", "${server.url}/ambience/")
        // night.ogg is served with exactly the byte count that AmbiencePack.FILES lists for night,
        // so only its size is being tested.
        server.serve("/ambience/night.ogg", ByteArray(AmbiencePack.FILES.getValue("night").toInt()))
        server.serve("/ambience/rain.ogg", ByteArray(10)) // a truncated file is not kept
        // ensureAsync is called on every poll, and the wait ends once the night recording is kept
        // locally.
        host.waitFor(30) {
            AmbiencePack.ensureAsync(host.app) // ignored while a run is going
            AmbiencePack.localFile(host.app, "night") != null
        }
        // rain.ogg's 10 bytes do not match the size expected for rain, so no local file may be
        // kept for it.
        assertNull(AmbiencePack.localFile(host.app, "rain"))
        server.close()
    }
}
