/*
 * Tests the Sessions screen and saved rituals. It checks that a preset runs for the chosen length
 * and clears itself, that a custom length is set in a dialog and persisted, that the custom
 * generator starts an isochronic session, and that a ritual captures the current tone and ambience
 * and can be replayed and deleted. Each start is checked through ToneController.activeConfig right
 * after the click.
 */
package com.zalvilin.player432

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SessionsTest {
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun aPresetRunsForItsChosenLengthAndClearsItselfAtTheEnd() {
        rule.onNodeWithText("Sessions").performClick()
        // The first "3 min" chip belongs to the first preset, Deep Sleep.
        rule.onAllNodesWithText("3 min").onFirst().performClick()
        rule.onAllNodesWithText("Start").onFirst().performClick()
        val cfg = ToneController.activeConfig!!
        assertEquals("Deep Sleep", cfg.title)
        assertEquals(ToneMode.BINAURAL, cfg.mode)
        // 3 min is 180 s.
        assertEquals(180L, cfg.durationSec)
        // The engine renders faster than real time here; the session fades out and clears itself.
        host.waitFor(60) { ToneController.activeConfig == null }
        // Once cleared, the session leaves nothing playing.
        assertEquals(false, ToneController.isPlaying)
    }

    @Test
    fun aCustomLengthIsChosenInTheDialogAndKeptForTheNextRun() {
        rule.onNodeWithText("Sessions").performClick()
        rule.onAllNodesWithText("Custom…").onFirst().performClick()
        // A single +10 press ends at 55 minutes.
        rule.onNodeWithText("+10").performClick()
        rule.onNodeWithText("Set").performClick()
        rule.onNodeWithText("Custom · 55 min").assertExists()
        // The custom length is persisted for the next run.
        assertEquals(55, loadCustomMinutes(host.app))
        rule.onAllNodesWithText("Start").onFirst().performClick()
        // 55 × 60 = 3,300 s.
        assertEquals(55 * 60L, ToneController.activeConfig!!.durationSec)
    }

    @Test
    fun theCustomGeneratorStartsAnIsochronicSession() {
        rule.onNodeWithText("Sessions").performClick()
        rule.scrollListTo("Isochronic pulse")
        // onNode requires exactly one toggleable node on screen: the isochronic switch.
        rule.onNode(isToggleable()).performClick()
        // The button text carries more than this phrase, so matching is by substring.
        rule.scrollListTo("Start custom session", substring = true)
        rule.onNodeWithText("Start custom session", substring = true).performClick()
        val cfg = ToneController.activeConfig!!
        assertEquals(ToneMode.ISOCHRONIC, cfg.mode)
        assertEquals("Custom session", cfg.title)
    }

    @Test
    fun ritualsSaveTheCurrentSetupStartAgainAndDelete() {
        rule.onNodeWithText("Frequencies").performClick()
        rule.scrollListTo("Brain")
        // Selecting Brain sets the 963 Hz tone and "rain" ambience that the ritual then captures.
        rule.onNodeWithText("Brain").performClick()
        rule.scrollListTo("Save current setup as a ritual")
        rule.onNodeWithText("Save current setup as a ritual").performClick()
        rule.onNodeWithText("Name").performTextReplacement("Study")
        rule.onNodeWithText("Save").performClick()
        val ritual = AppStore.rituals.single { it.name == "Study" }
        assertEquals(963.0, ritual.toneFreq, 0.0)
        assertEquals("rain", ritual.ambience)
        // Saved to the app's JSON store, so it survives a restart.
        val store = java.io.File(host.app.filesDir, "appstore.json")
        // The store file is written after the click, so this polls for it.
        host.waitFor { store.exists() && store.readText().contains("Study") }

        // Stops everything first, so only starting the ritual can set activeConfig again.
        ToneController.stopAll(host.app)
        assertNull(ToneController.activeConfig)
        rule.scrollListTo("Study")
        // Tapping the ritual restores both its tone and its ambience.
        rule.onNodeWithText("Study").performClick()
        assertEquals(963.0, ToneController.activeConfig!!.toneFreq, 0.0)
        assertEquals("rain", ToneController.ambienceName)

        // The delete button's description is lowercase "delete".
        rule.onNodeWithContentDescription("delete").performClick()
        assertEquals(emptyList<Ritual>(), AppStore.rituals.filter { it.name == "Study" })
    }
}
