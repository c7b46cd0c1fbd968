/*
 * Drives MainActivity under Robolectric to check the music library from end to end. Tapping a song
 * queues the whole list into the playback service's player, and only the answer to the audio
 * permission decides whether the library opens. An M3U import keeps only the entries that match
 * songs on the device. HostRule runs at order 0, outside the activity rule at order 1, so both
 * songs are seeded before the activity starts and reads them. `light` keeps the id that addSong
 * returns for the second song, so the import test can compare playlist ids.
 */
package com.zalvilin.player432

import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.READ_MEDIA_AUDIO
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(AndroidJUnit4::class)
class LibraryTest {
    /**
     * Id of "Morning Light" as returned by addSong during host setup; it stays 0 until that rule
     * has run.
     */
    private var light = 0L
    @get:Rule(order = 0) val host = HostRule {
        addSong("Deep Blue", "Ana", "Sea")
        light = addSong("Morning Light", "Ben", "Sky")
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun tappingASongPlaysTheListFromItThroughThePlaybackService() {
        rule.shows("Morning Light")
        rule.onNodeWithText("Morning Light").performClick()
        // Polls the service's player through PlayerBridge rather than the UI, because playback
        // happens in the service and lands after the click returns.
        host.waitFor { PlayerBridge.player?.currentMediaItem?.mediaMetadata?.title?.toString() == "Morning Light" }
        val player = PlayerBridge.player!!
        // Both seeded songs are queued, not only the tapped one.
        assertEquals(2, player.mediaItemCount)
        // Waits for the mini player to appear, so the Next control exists before it is pressed.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Morning Light").fetchSemanticsNodes().size == 2 } // row + mini player
        rule.onNodeWithContentDescription("Next").performClick()
        // Either signal proves that Next advanced: "Deep Blue" shown in both the row and the mini
        // player, or the player moved to the second queue item.
        host.waitFor { rule.onAllNodesWithText("Deep Blue").fetchSemanticsNodes().size == 2 || player.currentMediaItemIndex == 1 }
        assertTrue(player.playWhenReady)
    }

    @Test
    fun onlyTheAudioPermissionsOwnAnswerOpensTheLibrary() {
        // Answers the request the app made, as the system's dialog would, once it asks for [asked].
        fun answer(asked: List<String>, vararg results: Int) {
            // List equality is ordered, so this waits for a request with exactly these permissions
            // in this order.
            rule.waitUntil(10_000) { shadowOf(rule.activity).lastRequestedPermission?.requestedPermissions?.toList() == asked }
            val request = shadowOf(rule.activity).lastRequestedPermission
            // Reuses the request's own code and permission array so the activity can match the
            // answer to the request it made; results line up with permissions by position.
            rule.runOnUiThread { rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results) }
            rule.waitForIdle()
        }
        // Both asked: music refused, notifications allowed. The library stays closed.
        shadowOf(host.app).denyPermissions(READ_MEDIA_AUDIO, POST_NOTIFICATIONS)
        // Recreating after the denial makes the activity ask again on start.
        rule.activityRule.scenario.recreate()
        answer(listOf(READ_MEDIA_AUDIO, POST_NOTIFICATIONS), PERMISSION_DENIED, PERMISSION_GRANTED)
        rule.onNodeWithText("432 Player needs access to your music to build the library.").assertExists()
        // Music allowed already, only notifications asked and refused. The songs load.
        shadowOf(host.app).grantPermissions(READ_MEDIA_AUDIO)
        // With audio already granted, the recreated activity asks only for notifications, and
        // refusing them must not block the songs.
        rule.activityRule.scenario.recreate()
        answer(listOf(POST_NOTIFICATIONS), PERMISSION_DENIED)
        rule.shows("Morning Light")
    }

    @Test
    fun importsAnM3uMatchingTheSongsOnThePhone() {
        // The playlist file goes in the app's cache dir, and its name becomes part of the imported
        // playlist's name checked below.
        val m3u = File(host.app.cacheDir, "mix.m3u")
        // The playlist has two entries: an EXTINF-tagged path whose file name is the seeded
        // "Morning Light", and a relative path that matches nothing.
        m3u.writeText("#EXTM3U\n#EXTINF:2,Ben - Morning Light\n/storage/emulated/0/Music/Test/Morning Light.wav\nmissing/Nowhere.mp3\n")
        // Loads the seeded songs into the state first, so the import has tracks to match against.
        val state = PlayerState().apply { tracks = MusicLibrary.load(host.app) }
        // The flag starts true, and the import must clear it when it finishes.
        val importing = mutableStateOf(true)
        // runBlocking completes the import on this thread before the assertions run.
        runBlocking { importPickedPlaylist(state, host.app, Uri.fromFile(m3u), importing) }
        assertFalse(importing.value)
        // The message doubles as the failure text; one of the two entries matched.
        assertTrue(state.message!!, state.message!!.contains("1 of 2"))
        // Only the matching entry survives, as Morning Light's library id.
        assertEquals(listOf(light), AppStore.playlists.single { it.name.contains("mix") }.trackIds)
    }
}
