/*
 * Tests the sleep timer from the now-playing screen, together with a binaural tone started through
 * ToneController. The first test sets a timer and cancels it, sets it again and jumps the clock
 * five minutes. It then expects playback paused, the tone stopped and the fade factor back at 1.
 * The second test listens to every buffer written to the shadow AudioTrack during the last second.
 * It checks that the already faded tone never gets louder while the timer ends and the tone engine
 * stops.
 */
package com.zalvilin.player432

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowSystemClock
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.Collections
import kotlin.math.abs

// The app's classes read Robolectric's clock here, so five minutes can pass at once.
@RunWith(AndroidJUnit4::class)
@Config(instrumentedPackages = ["com.zalvilin.player432"])
class SleepTimerTest {
    /**
     * At 600 seconds the song outlasts the five-minute timer, so it is still playing when the
     * timer ends.
     */
    @get:Rule(order = 0) val host = HostRule { addSong("Deep Blue", "Ana", "Sea", seconds = 600.0) }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun theTimerCountsDownCancelsAndOnExpiryPausesTheMusicAndStopsTheTones() {
        rule.shows("Deep Blue")
        rule.onNodeWithText("Deep Blue").performClick()
        // Playback has to be running before the timer is set, so that the later pause is the
        // timer's doing.
        host.waitFor { PlayerBridge.player?.playWhenReady == true }
        ToneController.startTone(host.app, BINAURAL_PRESETS[0])
        // Brings up the now-playing view, where the timer's Set button lives.
        NavBus.showNowPlaying = true

        rule.onNodeWithText("Set").performScrollTo().performClick()
        rule.onNodeWithText("5 min").performClick()
        assertTrue(SleepTimer.active)
        rule.onNodeWithText("Cancel").performScrollTo().performClick()
        assertFalse(SleepTimer.active)
        rule.onNodeWithText("Sleep timer off").assertExists()

        rule.onNodeWithText("Set").performScrollTo().performClick()
        rule.onNodeWithText("5 min").performClick()
        // The countdown text must appear before the clock jumps, which shows the timer has really
        // started.
        rule.shows("Sleep timer: ", substring = true, seconds = 5)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5))
        host.waitFor { !SleepTimer.active }
        host.waitFor { PlayerBridge.player?.playWhenReady == false }
        host.waitFor { ToneController.activeConfig == null }
        // Once the timer has ended, the fade factor is back at 1, which leaves volume unscaled.
        assertEquals(1f, SleepTimer.fadeFactor)
    }

    @Test
    fun atTheTimersEndTheFadedToneStaysDownThroughItsStop() {
        ToneController.startTone(host.app, BINAURAL_PRESETS[0])
        NavBus.showNowPlaying = true
        rule.onNodeWithText("Set").performScrollTo().performClick()
        rule.onNodeWithText("5 min").performClick()
        rule.shows("Sleep timer: ", substring = true, seconds = 5)
        // A second before the end the timer has faded the tone to a thirtieth.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(299))
        // 0.05 leaves room above the thirtieth (about 0.033) that the tone should have reached.
        host.waitFor { ToneController.engine.sleepFade < 0.05f }
        Thread.sleep(100)
        // Synchronized because the listener adds from the thread that writes the audio, while the
        // test thread reads the list.
        val peaks = Collections.synchronizedList(mutableListOf<Int>())
        // Reads each written buffer as little-endian 16-bit samples and keeps its largest absolute
        // value. For example, samples of -1200 and 900 give a peak of 1200.
        ShadowAudioTrack.addAudioDataListener { _, bytes, _ ->
            val samples = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            peaks += (0 until samples.limit()).maxOf { abs(samples[it].toInt()) }
        }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        host.waitFor { !SleepTimer.active && !ToneController.engine.isRunning }
        // The first peak is the level at the start of the last second. Later buffers may exceed it
        // by at most 5%, so a first peak of 1000 allows up to 1050. If nothing was written,
        // first() throws.
        assertTrue("the tone rose from ${peaks.first()} to ${peaks.max()}", peaks.max() <= peaks.first() * 1.05)
    }
}
