/*
 * Checks that a link shared as text from another app into MainActivity ends up queued for download
 * on the Downloads tab. A one-second 440 Hz WAV is served by a StubServer, and a SEND intent
 * carries its URL inside other words. The test waits until DownloadQueue holds an item and NavBus
 * has cleared its shared URL. An empty compose rule is used because the activity is launched by
 * hand with that intent instead of by the rule.
 */
package com.zalvilin.player432

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.StubServer
import java.io.File

@RunWith(AndroidJUnit4::class)
class SharedLinkTest {
    private val server = StubServer()
    @get:Rule(order = 0) val host = HostRule {
        server.serve("/tune.wav", File(app.cacheDir, "tune.wav").also { writeSineWav(it, 440.0, 1.0) }.readBytes())
    }
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    @Test
    fun textSharedFromAnotherAppOpensDownloadsAndQueuesItsLink() {
        host.waitFor(30) { YtDownloader.initState == YtDownloader.InitState.READY }
        val url = "${server.url}/tune.wav"
        val share = Intent(Intent.ACTION_SEND).setClass(host.app, MainActivity::class.java)
            .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Listen to this: $url")
        ActivityScenario.launch<MainActivity>(share).use {
            // The test's recomposer resumes effects off the main thread: wait for the whole run.
            rule.waitUntil(30_000) { DownloadQueue.items.isNotEmpty() && NavBus.sharedUrl == null }
            assertEquals(AppTab.DOWNLOADS, NavBus.tab)
            // single() also fails if the link was queued more than once.
            assertEquals(url, DownloadQueue.items.single().url)
        }
    }
}
