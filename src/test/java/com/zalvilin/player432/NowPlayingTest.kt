package com.zalvilin.player432

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(AndroidJUnit4::class)
class NowPlayingTest {
    @get:Rule(order = 0) val host = HostRule {
        addSong("Deep Blue", "Ana", "Sea")
        addSong("Morning Light", "Ben", "Sky")
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    // The transport row is wider than Robolectric's default screen, so the buttons are pressed
    // through their click action rather than a touch.
    private fun click(desc: String) = rule.onNodeWithContentDescription(desc).performSemanticsAction(SemanticsActions.OnClick)

    /** Taps the first song, which queues both, and gives the service's player. */
    private fun playTheSongs(): ExoPlayer {
        rule.shows("Deep Blue")
        rule.onNodeWithText("Deep Blue").performClick()
        host.waitFor { PlayerBridge.player?.mediaItemCount == 2 }
        return PlayerBridge.player!!
    }

    @Test
    fun controlsShuffleRepeatTuningQueueFavoriteAndPlaylistReachThePlayer() {
        val player = playTheSongs()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Deep Blue").fetchSemanticsNodes().size == 2 }
        rule.onAllNodesWithText("Deep Blue")[1].performClick() // the mini player opens Now Playing
        rule.onNodeWithText("432 Hz RETUNE").assertExists()

        click("Shuffle")
        host.waitFor { player.shuffleModeEnabled }
        click("Repeat")
        host.waitFor { player.repeatMode == Player.REPEAT_MODE_ALL }
        click("Repeat")
        host.waitFor { player.repeatMode == Player.REPEAT_MODE_ONE }
        click("Repeat")
        host.waitFor { player.repeatMode == Player.REPEAT_MODE_OFF }

        // Tuning: pitch only by default, varispeed slows the tempo too, off restores A440.
        host.waitFor { player.playbackParameters.pitch < 0.99f && player.playbackParameters.speed == 1f }
        rule.onNodeWithText("Varispeed").performScrollTo().performClick()
        host.waitFor { player.playbackParameters.speed < 0.99f }
        assertEquals(432f / 440f, player.playbackParameters.speed, 1e-4f)

        click("Queue")
        rule.onNodeWithText("Up next (2)").assertExists()
        rule.onAllNodesWithText("Morning Light").onLast().performClick()
        host.waitFor { player.currentMediaItem?.mediaMetadata?.title?.toString() == "Morning Light" }

        click("Favorite")
        val id = player.currentMediaItem!!.mediaId.toLong()
        assertTrue(id in AppStore.favorites)

        click("Playlist")
        rule.onNodeWithText("New playlist").performClick()
        rule.onNodeWithText("Name").performTextReplacement("Evening")
        rule.onNodeWithText("Save").performClick()
        host.waitFor { AppStore.playlists.any { it.name == "Evening" && it.trackIds == listOf(id) } }
    }

    @Test
    fun theCrossfadeSliderSetsTheFadeThatEndsATrackIntoTheNext() {
        val player = playTheSongs()
        NavBus.showNowPlaying = true
        rule.slideBelow("Crossfade", 3f)
        rule.onNodeWithText("3 s").assertExists()
        assertEquals(3, VolumeBus.crossfadeSec)
        assertEquals(3, host.app.getSharedPreferences("player432", 0).getInt("crossfade_sec", 0))

        // Five seconds before the track change, the host's clock then runs on in 100 ms steps.
        rule.runOnUiThread { player.seekTo(player.duration - 5_000) }
        val volumeByMsLeft = mutableListOf<Pair<Long, Float>>()
        while (volumeByMsLeft.size < 100) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100))
            ShadowLooper.idleMainLooper()
            Thread.sleep(30)
            if (player.currentMediaItemIndex != 0) break
            volumeByMsLeft += (player.duration - player.currentPosition) to player.volume
        }
        assertEquals(1, player.currentMediaItemIndex)
        // Full volume until the last three seconds, then fading out towards the next track.
        assertTrue(volumeByMsLeft.toString(), volumeByMsLeft.filter { it.first > 3_300 }.all { it.second == 1f })
        assertTrue(volumeByMsLeft.toString(), volumeByMsLeft.any { it.first in 0..1_500 && it.second < 0.6f })
    }
}
