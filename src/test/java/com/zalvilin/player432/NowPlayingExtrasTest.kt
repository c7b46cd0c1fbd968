/*
 * Covers the extras on Now Playing: lyrics read from an .lrc file beside the song, an equalizer
 * preset reaching the platform Equalizer and preferences, the quick tone layer, the layer-mode
 * switch and wind-down. The host seeds one song and writes its LRC into Music/Test before the
 * activity starts. openNowPlaying reaches the screen the way a user does: it taps the row, waits
 * for the mini player, then taps the mini player.
 */
package com.zalvilin.player432

import android.media.audiofx.Equalizer
import android.os.Environment
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File

@RunWith(AndroidJUnit4::class)
class NowPlayingExtrasTest {
    @get:Rule(order = 0) val host = HostRule {
        addSong("Deep Blue", "Ana", "Sea")
        // The directory is created first so the writeText below has a place to land.
        File(Environment.getExternalStorageDirectory(), "Music/Test").mkdirs()
        // The LRC shares the song's base name; "[ar:Ana]" is a tag, not a lyric line, and the two
        // timed lines sit at 1.00 s and 2.50 s.
        File(Environment.getExternalStorageDirectory(), "Music/Test/Deep Blue.lrc")
            .writeText("[ar:Ana]\n[00:01.00]Under the sea\n[00:02.50]All is blue\n")
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Presses through the OnClick semantics action, so buttons outside the visible area still
     * respond.
     */
    private fun click(desc: String) = rule.onNodeWithContentDescription(desc).performSemanticsAction(SemanticsActions.OnClick)
    private fun openNowPlaying() {
        rule.shows("Deep Blue")
        rule.onNodeWithText("Deep Blue").performClick()
        // Two nodes means the mini player has appeared next to the library row.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Deep Blue").fetchSemanticsNodes().size == 2 }
        // Index 1 is the second match, the mini player, which opens Now Playing.
        rule.onAllNodesWithText("Deep Blue")[1].performClick()
    }

    @Test
    fun lyricsComeFromTheLrcBesideTheSongAndTheEqualizerTakesAPreset() {
        openNowPlaying()
        click("Lyrics")
        // Only the timed lines appear, joined by a newline; the tag line is not shown.
        rule.shows("Under the sea\nAll is blue", substring = true)
        click("EQ")
        // The "14 kHz" band label confirms the EQ sheet is open.
        rule.onNodeWithText("14 kHz").assertExists()
        rule.onNodeWithText("Vocal").performClick()
        assertEquals("Vocal", AudioFx.activePreset)
        // The player's Equalizer takes each band multiplier times the reported ±1500 mB range.
        val eq = AudioFx::class.java.getDeclaredField("equalizer").apply { isAccessible = true }.get(null) as Equalizer
        // The levels are in millibels; for example −300 is −0.2 × 1500 and 900 is 0.6 × 1500.
        assertEquals(listOf(-300, 375, 900, 525, 0), (0 until 5).map { eq.getBandLevel(it.toShort()).toInt() })
        // The preset is also persisted under "eq_preset".
        assertEquals("Vocal", host.app.getSharedPreferences("player432", 0).getString("eq_preset", null))
        rule.onNodeWithText("Done").performClick()
    }

    @Test
    fun quickLayersLayerModeAndWindDown() {
        // Opens Now Playing through the navigation flag instead of taps.
        NavBus.showNowPlaying = true
        rule.onNodeWithText("432 HZ").performScrollTo().performClick()
        assertEquals("432 Hz layer", ToneController.activeConfig!!.title)
        ToneController.stopAll(host.app)
        // Waits for the engine to stop before the next step, so the later wind-down starts from
        // silence.
        host.waitFor { !ToneController.engine.isRunning }

        rule.onNodeWithText("LAYER MODE").performScrollTo()
        rule.onNodeWithText("Tones & sessions play under your music").assertExists()
        rule.clickSwitchBeside("LAYER MODE")
        rule.onNodeWithText("Tones take over from the music").assertExists()
        // The getBoolean default is true, so reading false proves the switch wrote the preference.
        assertFalse(host.app.getSharedPreferences("player432", 0).getBoolean("layer_mode", true))

        // With no music playing, winding down starts the bedtime target at once.
        rule.onNodeWithText("Wind down — fade music to sleep").performScrollTo().performClick()
        // The handoff starts asynchronously, so this polls; bedtime lands on Deep Sleep with the
        // "night" ambience.
        host.waitFor { ToneController.activeConfig?.title == "Deep Sleep" }
        assertEquals("night", ToneController.ambienceName)
    }
}
