/*
 * Drives the Downloads tab end to end. Pasted links are fetched, the queue refuses a duplicate and
 * caps a playlist, and DownloadService is started by hand to save an MP3 with its retuned copy.
 * Queue updates from another thread are also checked for lost items. HostRule's setUp serves the
 * test files from a local StubServer before MainActivity starts, and the UI tests first wait for
 * YtDownloader to reach READY.
 */
package com.zalvilin.player432

import android.content.ContentUris
import android.content.Intent
import android.media.MediaFormat
import android.provider.MediaStore
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import stubs.StubMediaStore
import stubs.StubServer
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/** Downloads run yt-dlp and ffmpeg (Debian's, through the stand-in in stubs/) on a file served here. */
@RunWith(AndroidJUnit4::class)
class DownloadsTest {
    private val server = StubServer()
    /**
     * Written in HostRule's setUp, then reused as the PCM the MP3 decoder hands back once the
     * download is saved.
     */
    private lateinit var wav: File
    @get:Rule(order = 0) val host = HostRule {
        wav = File(app.cacheDir, "chime.wav").also { writeSineWav(it, 440.0, 1.0) }
        server.serve("/chime.wav", wav.readBytes())
        // A page with sixty players, which yt-dlp's generic extractor reads as a playlist.
        server.serve("/sixty.html", ("<html><head><title>Sixty</title></head><body>" +
            (1..60).joinToString("") { "<audio src=\"t$it.wav\"></audio>" } + "</body></html>").toByteArray())
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Matches by substring and waits 30 s by default, because downloads finish on background
     * threads.
     */
    private fun shows(text: String, seconds: Long = 30) = rule.shows(text, substring = true, seconds = seconds)

    private fun fetch(url: String) {
        // The link field is taken to be the first node that accepts text. performTextReplacement
        // clears whatever an earlier fetch left there.
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement(url) // the link field
        rule.onNodeWithText("Fetch").performClick()
    }

    @Test
    fun aPastedLinkIsQueuedOnceAndTheServiceSavesItAsAnMp3InTheLibraryWithItsAuto432Copy() {
        host.waitFor(30) { YtDownloader.initState == YtDownloader.InitState.READY }
        rule.onNodeWithText("Downloads").performClick()
        val url = "${server.url}/chime.wav"
        fetch(url)
        shows("Queued: chime")
        assertEquals(url, DownloadQueue.items.single().url)
        // The same link again is refused by the queue (the screen then repeats its summary).
        fetch(url)
        shows("Queued: chime")
        assertEquals(1, DownloadQueue.items.size)

        rule.clickSwitchBeside("Auto-432: also save a retuned copy")
        // The saved MP3 becomes the store's first entry; the host's decoder hands on the PCM ffmpeg encoded.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(host.app, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1)),
            MediaFormat.createAudioFormat("audio/mpeg", 44100, 2), wav.readBytes().copyOfRange(44, wav.length().toInt()))
        // Android would start the service that enqueue asked for.
        Robolectric.buildService(DownloadService::class.java, Intent()).create().startCommand(0, 1)
        // Waits until the item has left both QUEUED and DOWNLOADING, whatever state it ends in. If
        // that state is not DONE, the assertion below reports the item's error as its message.
        host.waitFor(120) { DownloadQueue.items.single().status != DownloadStatus.QUEUED && DownloadQueue.items.single().status != DownloadStatus.DOWNLOADING }
        assertEquals(DownloadQueue.items.single().error, DownloadStatus.DONE, DownloadQueue.items.single().status)
        // Takes the first two files in the order filesIn returns them, expecting the MP3 first and
        // then its 432 Hz M4A copy.
        val (mp3, m4a) = StubMediaStore.filesIn("Music/432 Player Downloads/")
        assertTrue(mp3.name.endsWith(".mp3") && mp3.length() > 0)
        assertEquals("chime (432 Hz).m4a", m4a.name)
        assertTrue(m4a.length() > 0)
        rule.scrollListTo("Done · saved to your library")
        rule.onNodeWithText("CLEAR FINISHED").performClick()
        assertTrue(DownloadQueue.items.isEmpty())
        // The library reloads with the download in it.
        rule.onNodeWithText("Library").performClick()
        shows("chime")
    }

    @Test
    fun aPlaylistQueuesAtMostFiftyAndAQueuedItemCanBeCancelled() {
        host.waitFor(30) { YtDownloader.initState == YtDownloader.InitState.READY }
        rule.onNodeWithText("Downloads").performClick()
        fetch("${server.url}/sixty.html")
        // sixty.html carries 60 audio tags, which is more than the 50-track cap named in the
        // expected message.
        shows("Queued the first 50 of 60 playlist tracks (cap is 50).")
        rule.scrollListTo("Queued")
        rule.onNodeWithContentDescription("Cancel").performClick()
        shows("Cancelled")
        assertEquals(DownloadStatus.CANCELLED, DownloadQueue.items.single().status)
    }

    @Test
    fun progressWrittenFromTheServiceThreadLosesNoItemQueuedMeanwhile() {
        DownloadQueue.enqueue(host.app, "${server.url}/chime.wav", "chime", "", null)
        val running = DownloadQueue.items.single().copy(status = DownloadStatus.DOWNLOADING)
        val queuing = AtomicBoolean(true)
        // Acts as the download service. A second thread keeps writing progress for the running
        // item while this thread enqueues, so an update built from a stale list would drop newly
        // queued items.
        val service = thread { while (queuing.get()) DownloadQueue.update(running.copy(progress = Math.random().toFloat())) }
        repeat(100) { DownloadQueue.enqueue(host.app, "${server.url}/t$it.wav", "t$it", "", null) }
        queuing.set(false)
        service.join()
        // The seeded item plus 100 enqueued ones gives 1 + 100 = 101, which holds only if no
        // progress write overwrote an enqueue.
        assertEquals(101, DownloadQueue.items.size)
    }

    @Test
    fun aSearchWithNoNetworkEndsInTheEnginesErrorMessage() {
        host.waitFor(30) { YtDownloader.initState == YtDownloader.InitState.READY }
        rule.onNodeWithText("Downloads").performClick()
        // The list is scrolled to the first three words of the first featured query, and the test
        // matches only that prefix.
        rule.scrollListTo(FEATURED_QUERIES[0].split(" ").take(3).joinToString(" "))
        rule.onNodeWithText(FEATURED_QUERIES[0].split(" ").take(3).joinToString(" ")).performClick()
        // The test host reaches no network, so the search has to end in the failure message. The
        // wait is stretched to 60 s for that to happen.
        shows("Download failed", 60)
    }
}
