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
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

// The app's classes read Robolectric's clock here, so five minutes can pass at once.
@RunWith(AndroidJUnit4::class)
@Config(instrumentedPackages = ["com.zalvilin.player432"])
class SleepTimerTest {
    @get:Rule(order = 0) val host = HostRule { addSong("Deep Blue", "Ana", "Sea", seconds = 600.0) }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun theTimerCountsDownCancelsAndOnExpiryPausesTheMusicAndStopsTheTones() {
        rule.shows("Deep Blue")
        rule.onNodeWithText("Deep Blue").performClick()
        host.waitFor { PlayerBridge.player?.playWhenReady == true }
        ToneController.startTone(host.app, BINAURAL_PRESETS[0])
        NavBus.showNowPlaying = true

        rule.onNodeWithText("Set").performScrollTo().performClick()
        rule.onNodeWithText("5 min").performClick()
        assertTrue(SleepTimer.active)
        rule.onNodeWithText("Cancel").performScrollTo().performClick()
        assertFalse(SleepTimer.active)
        rule.onNodeWithText("Sleep timer off").assertExists()

        rule.onNodeWithText("Set").performScrollTo().performClick()
        rule.onNodeWithText("5 min").performClick()
        rule.shows("Sleep timer: ", substring = true, seconds = 5)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5))
        host.waitFor { !SleepTimer.active }
        host.waitFor { PlayerBridge.player?.playWhenReady == false }
        host.waitFor { ToneController.activeConfig == null }
        assertEquals(1f, SleepTimer.fadeFactor)
    }
}
