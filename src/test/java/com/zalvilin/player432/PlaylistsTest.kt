/*
 * Walks a playlist's whole life through the UI and AppStore: it is created with the name dialog,
 * filled through AppStore.addToPlaylist, renamed, opened to remove a track, then deleted. The host
 * keeps the ids of both seeded songs so trackIds can be compared directly. Each UI step is
 * confirmed by polling AppStore rather than the screen.
 */
package com.zalvilin.player432

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PlaylistsTest {
    private var blue = 0L
    private var light = 0L
    @get:Rule(order = 0) val host = HostRule {
        blue = addSong("Deep Blue", "Ana", "Sea")
        light = addSong("Morning Light", "Ben", "Sky")
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Shared by create and rename: replaces the text in the Name field, then saves.
     */
    private fun nameDialog(name: String) {
        rule.onNodeWithText("Name").performTextReplacement(name)
        rule.onNodeWithText("Save").performClick()
    }

    @Test
    fun createRenameOpenRemoveAndDelete() {
        rule.onNodeWithText("Playlists").performScrollTo().performClick()
        rule.onNodeWithText("New playlist").performClick()
        nameDialog("Evening")
        host.waitFor { AppStore.playlists.any { it.name == "Evening" } }
        // single() fails unless exactly one playlist is named "Evening".
        val id = AppStore.playlists.single { it.name == "Evening" }.id
        // Tracks are added straight through the store, Deep Blue first.
        AppStore.addToPlaylist(host.app, id, blue)
        AppStore.addToPlaylist(host.app, id, light)

        rule.onNodeWithContentDescription("Rename").performClick()
        nameDialog("Late")
        host.waitFor { AppStore.playlists.single { it.id == id }.name == "Late" }

        rule.onNodeWithText("Late").performClick()
        rule.onNodeWithText("Morning Light").assertExists()
        // The first Remove button belongs to Deep Blue, the first track, leaving only Morning
        // Light.
        rule.onAllNodesWithContentDescription("Remove from list")[0].performClick()
        host.waitFor { AppStore.playlists.single { it.id == id }.trackIds == listOf(light) }
        rule.onNodeWithText("Deep Blue").assertDoesNotExist()

        rule.onNodeWithContentDescription("Back").performClick()
        // Back on the list, the only playlist shown has the single Delete button.
        rule.onNodeWithContentDescription("Delete").performClick()
        host.waitFor { AppStore.playlists.none { it.id == id } }
    }
}
