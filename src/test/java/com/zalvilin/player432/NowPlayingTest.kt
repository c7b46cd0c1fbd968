/*
 * Exercises Now Playing against the ExoPlayer owned by the playback service. It covers the
 * transport controls, 432 Hz tuning, the queue, favorites and playlists, the drawn progress arc,
 * and the crossfade volume curve. playTheSongs is the shared entry point: it taps the first song
 * and returns PlayerBridge.player once both songs are queued. The crossfade test moves time by
 * hand with ShadowSystemClock and main-looper idling, sampling the player's volume against the
 * time left in the track.
 */
package com.zalvilin.player432

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(AndroidJUnit4::class)
class NowPlayingTest {
    /**
     * Both songs exist before MainActivity starts at order 1.
     */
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
        // The service fills the player asynchronously, so this polls until both items are queued.
        host.waitFor { PlayerBridge.player?.mediaItemCount == 2 }
        return PlayerBridge.player!!
    }

    @Test
    fun controlsShuffleRepeatTuningQueueFavoriteAndPlaylistReachThePlayer() {
        val player = playTheSongs()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Deep Blue").fetchSemanticsNodes().size == 2 }
        rule.onAllNodesWithText("Deep Blue")[1].performClick() // the mini player opens Now Playing
        // The retune label confirms Now Playing is open.
        rule.onNodeWithText("432 Hz RETUNE").assertExists()

        // Each command goes through the service, so every press is followed by a poll on the
        // player.
        click("Shuffle")
        host.waitFor { player.shuffleModeEnabled }
        // Repeat cycles ALL, then ONE, then OFF, one press each.
        click("Repeat")
        host.waitFor { player.repeatMode == Player.REPEAT_MODE_ALL }
        click("Repeat")
        host.waitFor { player.repeatMode == Player.REPEAT_MODE_ONE }
        click("Repeat")
        host.waitFor { player.repeatMode == Player.REPEAT_MODE_OFF }

        // Tuning: pitch only by default, varispeed slows the tempo too, off restores A440.
        host.waitFor { player.playbackParameters.pitch < 0.99f && player.playbackParameters.speed == 1f }
        rule.onNodeWithText("Varispeed").performScrollTo().performClick()
        // Varispeed changes speed as well as pitch, so speed drops below 1.
        host.waitFor { player.playbackParameters.speed < 0.99f }
        // The speed equals the tuning ratio 432/440 ≈ 0.98182, within 1e-4.
        assertEquals(432f / 440f, player.playbackParameters.speed, 1e-4f)

        click("Queue")
        // The count covers both queued items.
        rule.onNodeWithText("Up next (2)").assertExists()
        // Several nodes carry the title, so the last match is clicked.
        rule.onAllNodesWithText("Morning Light").onLast().performClick()
        // Selecting a queue entry jumps the player to that item.
        host.waitFor { player.currentMediaItem?.mediaMetadata?.title?.toString() == "Morning Light" }

        click("Favorite")
        // The mediaId holds the library id as a decimal string, parsed here to compare with
        // favorites.
        val id = player.currentMediaItem!!.mediaId.toLong()
        assertTrue(id in AppStore.favorites)

        click("Playlist")
        rule.onNodeWithText("New playlist").performClick()
        rule.onNodeWithText("Name").performTextReplacement("Evening")
        rule.onNodeWithText("Save").performClick()
        // A playlist created from Now Playing holds just the current track.
        host.waitFor { AppStore.playlists.any { it.name == "Evening" && it.trackIds == listOf(id) } }
    }

    /**
     * NATIVE graphics mode makes view.draw render real pixels, which the pixel comparison below
     * needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theProgressArcIsDrawnOnTheRing() {
        val player = playTheSongs()
        NavBus.showNowPlaying = true
        // ExoPlayer is driven on its application thread, so the seek runs on the UI thread.
        rule.runOnUiThread { player.seekTo(30_000) }
        // Waits until the position label shows 0:30, so the arc is drawn for that position.
        rule.shows("0:30")
        // Halfway, the arc runs from 12 to 6 o'clock over the ring's right half; the left half is bare.
        // The ring lies 18 dp out from the art, less its 8 dp stroke.
        val art = rule.onAllNodesWithContentDescription("Sea").onLast().fetchSemanticsNode().boundsInWindow
        // For example, a 200 px square art at density 1 gives 100 + (18 − 8) = 110 px.
        val ring = minOf(art.width, art.height) / 2 + with(rule.density) { (18.dp - 8.dp).toPx() }
        // Renders the whole window into a bitmap on the UI thread.
        val screen = rule.activity.window.decorView.let { view ->
            Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { rule.runOnUiThread { view.draw(Canvas(it)) } }
        }
        val (x, y) = art.center.x.toInt() to art.center.y.toInt()
        // Points at equal radius left and right of the centre must differ: the arc covers one side
        // only.
        assertNotEquals(screen.getPixel(x - ring.toInt(), y), screen.getPixel(x + ring.toInt(), y))
    }

    @Test
    fun theCrossfadeSliderSetsTheFadeThatEndsATrackIntoTheNext() {
        val player = playTheSongs()
        NavBus.showNowPlaying = true
        // Moves the slider under the "Crossfade" label to 3.
        rule.slideBelow("Crossfade", 3f)
        rule.onNodeWithText("3 s").assertExists()
        assertEquals(3, VolumeBus.crossfadeSec)
        // The value is persisted as well as published on VolumeBus.
        assertEquals(3, host.app.getSharedPreferences("player432", 0).getInt("crossfade_sec", 0))

        // A tick in the track's last 250 ms marks it for the next one's fade-in; seeking back from
        // there, the track still fades out (below) rather than ending at full volume.
        rule.runOnUiThread { player.seekTo(player.duration - 600) }
        var steps = 0
        // Stops once the track plays at near-zero volume with 1–400 ms left; steps++ runs only
        // while that fails, capping the loop at 300 tries.
        while (!(player.isPlaying && player.volume < 0.08f && player.duration - player.currentPosition in 1..400) && steps++ < 300) {
            // If the player has already moved to the next item, it is sent back to 600 ms before
            // the end of the first.
            if (player.currentMediaItemIndex != 0) player.seekTo(0, player.duration - 600) // the tick came too late: again
            // Each try advances the virtual clock by 50 ms, drains the main looper, and sleeps 10
            // ms of real time so other threads can progress.
            ShadowSystemClock.advanceBy(Duration.ofMillis(50)); ShadowLooper.idleMainLooper(); Thread.sleep(10)
        }
        // The loop ended on the first track, not because the track changed.
        assertEquals(0, player.currentMediaItemIndex)

        // Five seconds before the track change (a tick takes the volume from there), the host's
        // clock then runs on in 100 ms steps.
        rule.runOnUiThread { player.seekTo(player.duration - 5_000) }
        // One 200 ms step lets a tick read the volume after the seek.
        ShadowSystemClock.advanceBy(Duration.ofMillis(200)); ShadowLooper.idleMainLooper()
        // Pairs of milliseconds left in the track and the player's volume at that moment.
        val volumeByMsLeft = mutableListOf<Pair<Long, Float>>()
        // At most 100 samples of 100 ms each, which covers the 5 s left; sampling stops when the
        // track changes, so it records only the first track.
        while (volumeByMsLeft.size < 100) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100))
            ShadowLooper.idleMainLooper()
            Thread.sleep(30)
            if (player.currentMediaItemIndex != 0) break
            volumeByMsLeft += (player.duration - player.currentPosition) to player.volume
        }
        // Sampling ended on the change to the second item, not on the sample cap.
        assertEquals(1, player.currentMediaItemIndex)
        // Full volume until the last three seconds, then fading out towards the next track.
        assertTrue(volumeByMsLeft.toString(), volumeByMsLeft.filter { it.first > 3_300 }.all { it.second == 1f })
        // Within the last 1.5 s, the fade has taken the volume below 0.6.
        assertTrue(volumeByMsLeft.toString(), volumeByMsLeft.any { it.first in 0..1_500 && it.second < 0.6f })
        // Once down, it stays down to the change: no jump back to full volume in the last milliseconds.
        assertTrue(volumeByMsLeft.toString(), volumeByMsLeft.filter { it.first <= 1_200 }.all { it.second < 0.6f })
    }
}
