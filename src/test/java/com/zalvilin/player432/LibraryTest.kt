package com.zalvilin.player432

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LibraryTest {
    @get:Rule(order = 0) val host = HostRule {
        addSong("Deep Blue", "Ana", "Sea")
        addSong("Morning Light", "Ben", "Sky")
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun tappingASongPlaysTheListFromItThroughThePlaybackService() {
        rule.onNodeWithText("Morning Light").performClick()
        host.waitFor { PlayerBridge.player?.currentMediaItem?.mediaMetadata?.title?.toString() == "Morning Light" }
        val player = PlayerBridge.player!!
        assertEquals(2, player.mediaItemCount)
        host.waitFor { rule.onAllNodesWithText("Morning Light").fetchSemanticsNodes().size == 2 } // row + mini player
        rule.onNodeWithContentDescription("Next").performClick()
        host.waitFor { rule.onAllNodesWithText("Deep Blue").fetchSemanticsNodes().size == 2 || player.currentMediaItemIndex == 1 }
        assertTrue(player.playWhenReady)
    }
}
