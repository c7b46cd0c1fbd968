/*
 * Exports a 2 s, 440 Hz test song through Exporter and checks the written files. PITCH must land
 * on 432 Hz at the same length, and VARISPEED must land on 432 Hz stretched by 440/432. M4A must
 * produce a non-empty file, and the Now Playing dialog must save a WAV and report where it went.
 * measure reads a WAV back and estimates the left channel's frequency from its rising zero
 * crossings.
 */
package com.zalvilin.player432

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.StubMediaStore
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(AndroidJUnit4::class)
class ExportTest {
    @get:Rule(order = 0) val host = HostRule { addSong("Tone", "Lab", "Tests", hz = 440.0, seconds = 2.0) }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /** Frames and the frequency of the left channel, from its rising zero crossings. */
    private fun measure(file: File): Pair<Int, Double> {
        val b = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // Offset 24 is where writeSineWav puts the sample rate: 12 bytes of RIFF header, then the
        // fmt chunk id, size, format and channel count.
        val rate = b.getInt(24)
        val frames = (file.length().toInt() - 44) / 4
        val left = ShortArray(frames) { b.getShort(44 + it * 4) }
        var crossings = 0
        var first = -1; var last = -1
        // Only the middle 80% is scanned, which leaves out the ends of the export. For 88200
        // frames that is frames 8821 through 79379.
        for (i in frames / 10 + 1 until frames * 9 / 10) if (left[i - 1] < 0 && left[i] >= 0) {
            if (first < 0) first = i
            last = i; crossings++
        }
        // n rising crossings span n−1 whole periods over last−first frames. For example, 433
        // crossings across 44100 frames at 44.1 kHz give 432 × 44100 / 44100 = 432 Hz.
        return frames to (crossings - 1) * rate.toDouble() / (last - first)
    }

    private fun export(mode: TuningMode): File {
        val track = MusicLibrary.load(host.app).single()
        val progress = mutableListOf<Float>()
        val path = runBlocking { Exporter.export(host.app, track, mode, ExportFormat.WAV) { progress += it } }
        assertEquals("Music/432 Player/Tone (432 Hz).wav", path)
        assertEquals(1f, progress.last())
        return StubMediaStore.filesIn("Music/432 Player/").single { it.name == "Tone (432 Hz).wav" }
    }

    @Test
    fun pitchModeLowers440To432AtTheSameLength() {
        val (frames, hz) = measure(export(TuningMode.PITCH))
        assertEquals(432.0, hz, 1.0)
        // 2 s at 44.1 kHz is 88200 frames, and pitch mode must keep the length within 100 frames
        // of that.
        assertEquals(88200.0, frames.toDouble(), 100.0)
    }

    @Test
    fun varispeedAlsoLengthensBy440Over432() {
        val (frames, hz) = measure(export(TuningMode.VARISPEED))
        assertEquals(432.0, hz, 1.0)
        // Varispeed plays slower by 432/440, so 88200 frames become 88200 × 440 / 432 ≈ 89833.
        assertEquals(88200 * 440.0 / 432.0, frames.toDouble(), 10.0)
    }

    @Test
    fun m4aGoesThroughTheAacEncoderIntoAnMp4File() {
        val track = MusicLibrary.load(host.app).single()
        val path = runBlocking { Exporter.export(host.app, track, TuningMode.PITCH, ExportFormat.M4A) { } }
        assertEquals("Music/432 Player/Tone (432 Hz).m4a", path)
        assertTrue(StubMediaStore.filesIn("Music/432 Player/").single().length() > 0)
    }

    @Test
    fun nowPlayingExportsAWavAndTellsWhereItWent() {
        rule.shows("Tone")
        rule.onNodeWithText("Tone").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Tone").fetchSemanticsNodes().size == 2 }
        rule.onAllNodesWithText("Tone")[1].performClick()
        rule.onNodeWithContentDescription("Export").performSemanticsAction(SemanticsActions.OnClick)
        rule.onNodeWithText("Make permanent 432 copy?").assertExists()
        rule.onNodeWithText("WAV").performClick()
        rule.shows("Saved to Music/432 Player/Tone (432 Hz).wav", substring = true)
        assertTrue(StubMediaStore.filesIn("Music/432 Player/").any { it.length() > 44 })
    }
}
