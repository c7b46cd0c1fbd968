package com.zalvilin.player432

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class FrequenciesTest {
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun open() = rule.onNodeWithText("Frequencies").performClick()
    private fun tap(text: String) {
        rule.scrollListTo(text)
        rule.onNodeWithText(text).performClick()
    }

    @Test
    fun aCategoryPlaysAPure432HzSineWithItsAmbience() {
        open()
        val tap = AudioTap()
        tap("Deep Sleep")
        assertEquals("night", ToneController.ambienceName)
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
        assertEquals(14 * 60L, ToneController.engine.config!!.durationSec)
        tap.waitForSecondsOfAudio(1.6)
        val (left, right) = tap.frequencies()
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
        assertTrue(ToneController.isPaused && ToneController.engine.isPaused)
        rule.onNodeWithContentDescription("pause").performSemanticsAction(SemanticsActions.OnClick)
        assertTrue(!ToneController.engine.isPaused)
        rule.onNodeWithContentDescription("stop").performSemanticsAction(SemanticsActions.OnClick)
        assertNull(ToneController.activeConfig)
    }

    @Test
    fun theChakraSweepWalksItsSequenceAndTheAmbienceGridSwitchesLoops() {
        open()
        tap("Chakra Sweep")
        assertEquals(ToneMode.SEQUENCE, ToneController.activeConfig!!.mode)
        host.waitFor { ToneController.currentFreq == 396.0 }
        tap("Rain")
        assertEquals("rain", ToneController.ambienceName)
        tap("Ocean")
        assertEquals("ocean", ToneController.ambienceName)
    }

    @Test
    fun theRealAmbienceRecordingIsFetchedFromTheStorageServerWhenItsSizeMatches() {
        val server = stubs.StubServer()
        System.setProperty("player432.ambience_url", "${server.url}/ambience/")
        server.serve("/ambience/night.ogg", ByteArray(AmbiencePack.FILES.getValue("night").toInt()))
        server.serve("/ambience/rain.ogg", ByteArray(10)) // a truncated file is not kept
        host.waitFor(30) {
            AmbiencePack.ensureAsync(host.app) // ignored while a run is going
            AmbiencePack.localFile(host.app, "night") != null
        }
        assertNull(AmbiencePack.localFile(host.app, "rain"))
        server.close()
    }
}
