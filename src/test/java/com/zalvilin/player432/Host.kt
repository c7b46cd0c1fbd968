/*
 * Supplies the test host shared by the app's tests. HostRule resets app-wide state, registers the
 * MediaStore provider, grants permissions, binds PlaybackService and installs pass-through codecs
 * before MainActivity starts. After each test it stops all tones and destroys the service.
 * writeSineWav produces the stereo 16-bit test audio, and AudioTap records AudioTrack writes and
 * measures frequencies from zero crossings. Two Robolectric shadows add AudioTrack short writes
 * with a clock-driven head and fill in Equalizer defaults. The Compose extensions wait for text,
 * scroll lists, and find switches and sliders by their position next to a label.
 */
package com.zalvilin.player432

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.audiofx.Equalizer
import android.os.SystemClock
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowEqualizer
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaCodec
import stubs.StubMediaStore
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Optional
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

/**
 * The host's part that Android would supply: the MediaStore stand-in, the granted permissions and
 * the binding of PlaybackService for the app's MediaController. Runs before MainActivity starts.
 */
class HostRule(private val setUp: HostRule.() -> Unit = {}) : ExternalResource() {
    // Set in before(). Reading it before the rule has run throws.
    lateinit var app: Application
    // Kept so that after() destroys the same service instance that before() created and bound.
    private lateinit var service: ServiceController<PlaybackService>

    override fun before() {
        app = ApplicationProvider.getApplicationContext()
        // These singletons outlive a test, so each test starts with an empty store, the Library
        // tab showing with Now Playing closed, and an empty download queue.
        StubMediaStore.clear()
        NavBus.tab = AppTab.LIBRARY
        NavBus.showNowPlaying = false
        DownloadQueue.items = emptyList()
        // Registered under MediaStore.AUTHORITY so that the app's MediaStore queries reach
        // StubMediaStore.
        Robolectric.setupContentProvider(StubMediaStore::class.java, MediaStore.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        service = Robolectric.buildService(PlaybackService::class.java).create()
        // The app's bindService call for PlaybackService receives this binder, which connects its
        // MediaController to this service instance.
        val binder = service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), binder)
        // Robolectric's AudioTrack opens no audio session; a device gives the player one.
        PlayerBridge.player!!.audioSessionId = app.getSystemService(AudioManager::class.java).generateAudioSessionId()
        // The host's MP3 decoder and AAC encoder: Robolectric's codec stand-ins pass the bytes through,
        // so a track the extractor stand-in is given (ShadowMediaExtractor.addTrack) decodes to its PCM.
        val passThrough = ShadowMediaCodec.CodecConfig(8192, 8192) { input, output -> output.put(input) }
        // Installed for audio/mpeg decoding and AAC (audio/mp4a-latm) encoding, the two codec
        // types registered here.
        ShadowMediaCodec.addDecoder("audio/mpeg", passThrough)
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", passThrough)
        // Runs pending main-looper work before setUp and before the activity starts.
        ShadowLooper.idleMainLooper()
        // setUp runs last, so a test's songs and served files are added after clear() and are not
        // wiped.
        setUp()
    }

    override fun after() {
        // The app's audio objects outlive a test: nothing may still be playing into the next one.
        ToneController.stopAll(app)
        // Waits until the engine has actually stopped running, not just been asked to stop.
        waitFor { !ToneController.engine.isRunning }
        service.destroy()
    }

    /** Lets the main looper and the app's threads run until [what] holds, for up to [seconds]. */
    fun waitFor(seconds: Int = 10, what: () -> Boolean) {
        // Polls 10 times per second: seconds × 10 checks 100 ms apart, so 10 s gives 100 checks.
        // The main looper is idled before each check so that posted work can make the condition
        // true.
        repeat(seconds * 10) {
            ShadowLooper.idleMainLooper()
            if (what()) return
            Thread.sleep(100)
        }
        throw AssertionError("Condition still not satisfied after $seconds s")
    }

    /**
     * Writes a 16-bit PCM WAV of a [hz] sine (two channels, 44.1 kHz) and serves it as a song. A minute
     * by default, so a song that a test plays doesn't end and move the player on midway.
     */
    fun addSong(title: String, artist: String, album: String, hz: Double = 440.0, seconds: Double = 60.0): Long {
        // The file is named after the title, so two songs with the same title in one test would
        // share this file.
        val file = File(app.cacheDir, "$title.wav")
        writeSineWav(file, hz, seconds)
        // Returns the id that StubMediaStore gives the new audio entry.
        return StubMediaStore.addAudio(file, title, artist, album)
    }
}

/**
 * Writes a 44-byte header: a RIFF size of 36 + data bytes, a 16-byte PCM fmt chunk (format 1, 2
 * channels, byte rate rate × 4, block align 4, 16 bits), then the data chunk size.
 */
fun writeSineWav(file: File, hz: Double, seconds: Double, rate: Int = 44100) {
    val frames = (rate * seconds).toInt()
    val b = ByteBuffer.allocate(44 + frames * 4).order(ByteOrder.LITTLE_ENDIAN)
    b.put("RIFF".toByteArray()).putInt(36 + frames * 4).put("WAVE".toByteArray())
    b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(2).putInt(rate).putInt(rate * 4).putShort(4).putShort(16)
    b.put("data".toByteArray()).putInt(frames * 4)
    for (i in 0 until frames) {
        // The amplitude is 12000 on the short scale, and both channels get the same sample. One
        // second at 44.1 kHz is therefore 44100 × 4 = 176400 data bytes.
        val s = (sin(2 * PI * hz * i / rate) * 12000).toInt().toShort()
        b.putShort(s).putShort(s)
    }
    file.writeBytes(b.array())
}

/** Records what is written to AudioTracks (the tone engine's output) and measures its frequencies. */
class AudioTap : ShadowAudioTrack.OnAudioDataWrittenListener {
    /**
     * Written by audio threads and read by the test thread, which is why the methods below are
     * synchronized.
     */
    private val data = java.io.ByteArrayOutputStream()

    /**
     * Registering in the constructor means a tap records only writes made after it is created.
     */
    init { ShadowAudioTrack.addAudioDataListener(this) }

    @Synchronized override fun onAudioDataWritten(track: AudioTrack, bytes: ByteArray, format: AudioFormat) {
        // Stops taking data at 4 × 44100 × 2 = 352800 bytes, two seconds of stereo 16-bit audio. A
        // whole write is appended while below that limit, so the total can end slightly over.
        if (data.size() < 4 * 44100 * 2) data.write(bytes)
    }

    @Synchronized fun size() = data.size()

    /** Left and right frequencies over the second half-second to the second and a half, in Hz. */
    @Synchronized fun frequencies(): Pair<Double, Double> {
        val b = ByteBuffer.wrap(data.toByteArray()).order(ByteOrder.LITTLE_ENDIAN)
        fun hz(channel: Int): Double {
            var first = -1; var last = -1; var n = 0
            // Frame 22050 is 0.5 s in, and prev starts at the frame before it so a crossing on the
            // window's first frame still counts. Each frame is 4 bytes, with channel 0 at offset 0
            // and channel 1 at offset 2.
            var prev = b.getShort((22050 - 1) * 4 + channel * 2)
            for (f in 22050 until 66150) {
                val x = b.getShort(f * 4 + channel * 2)
                if (prev < 0 && x >= 0) { if (first < 0) first = f; last = f; n++ }
                prev = x
            }
            // n crossings bound n − 1 periods. For example, 11 crossings with 1000 frames between
            // the first and last give 10 × 44100 / 1000 = 441 Hz.
            return (n - 1) * 44100.0 / (last - first)
        }
        return hz(0) to hz(1)
    }

    fun waitForSecondsOfAudio(seconds: Double) {
        val until = System.currentTimeMillis() + 20_000
        // Needs seconds × 44100 × 4 bytes, so 1.6 s needs 282240 bytes. After 20 s it returns
        // without failing, and the later measurement shows any shortfall.
        while (size() < seconds * 44100 * 4 && System.currentTimeMillis() < until) Thread.sleep(20)
    }
}

/**
 * Robolectric's AudioTrack stand-in takes byte writes only; the tone engine writes 16-bit samples,
 * so those are handed on to it as bytes (and to its listeners, such as [AudioTap]). Its playback head
 * stands at the last byte written; a device's moves with the clock while the track plays, so here it
 * follows Robolectric's clock (up to what was written), and the player's position with it.
 */
@Implements(AudioTrack::class)
class ShortWritingAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var headFrames = 0L
    private var lastReadMs = -1L

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val now = SystemClock.uptimeMillis()
        // While the track is playing, the head advances by the elapsed clock time in frames. For
        // example, 500 ms at 44100 Hz adds 22050 frames.
        if (lastReadMs >= 0 && track.playState == AudioTrack.PLAYSTATE_PLAYING) headFrames += (now - lastReadMs) * track.sampleRate / 1000
        lastReadMs = now
        // The head never passes what the base shadow counts as written, so a track that is no
        // longer fed stops advancing.
        headFrames = minOf(headFrames, super.getPlaybackHeadPosition().toLong())
        return headFrames.toInt()
    }

    @Implementation
    protected fun native_write_short(audio: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
        val bytes = ByteBuffer.allocate(size * 2).order(ByteOrder.LITTLE_ENDIAN)
        bytes.asShortBuffer().put(audio, offset, size)
        val written = native_write_byte(bytes.array(), 0, size * 2, format, blocking)
        // The byte count is halved back to shorts, and a negative error code is passed through
        // unchanged.
        return if (written < 0) written else written / 2
    }
}

/** Waits up to [seconds] until a node shows [text]; the library, for one, is read in the background. */
fun ComposeTestRule.shows(text: String, substring: Boolean = false, seconds: Long = 10) =
    waitUntil(seconds * 1000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Scrolls the screen's list until the node showing [text] is composed. */
fun SemanticsNodeInteractionsProvider.scrollListTo(text: String, substring: Boolean = false) =
    onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text, substring))

/** Clicks the switch on the same row as the text [title]. */
fun SemanticsNodeInteractionsProvider.clickSwitchBeside(title: String) {
    // Picks the toggleable node whose vertical centre is closest to the title's centre, which is
    // the switch on the same row.
    val y = onNodeWithText(title).fetchSemanticsNode().boundsInRoot.center.y
    val toggles = onAllNodes(isToggleable()).fetchSemanticsNodes()
    onAllNodes(isToggleable())[toggles.indices.minBy { abs(toggles[it].boundsInRoot.center.y - y) }].performClick()
}

/** Sets the slider under the text [label] to [value], as dragging it there would. */
fun SemanticsNodeInteractionsProvider.slideBelow(label: String, value: Float) {
    val y = onNodeWithText(label).fetchSemanticsNode().boundsInRoot.bottom
    val slider = SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)
    val sliders = onAllNodes(slider).fetchSemanticsNodes()
    // Takes the slider whose top is nearest at or below the label's bottom. If no slider lies
    // below the label, minBy throws.
    onAllNodes(slider)[sliders.indices.filter { sliders[it].boundsInRoot.top >= y }.minBy { sliders[it].boundsInRoot.top }]
        .performSemanticsAction(SemanticsActions.SetProgress) { it(value) }
}

/**
 * Robolectric's Equalizer stand-in knows one band until levels are set and reports no range; a
 * device reports its bands' centres (here five, 60 Hz to 14 kHz, in mHz: an int) and a level range
 * (±1500 mB: two shorts), flat at the start (a level is a short).
 */
@Implements(Equalizer::class)
class FlatEqualizer : ShadowEqualizer() {
    /**
     * The fallback runs only when the base shadow has no default for the requested parameter.
     */
    override fun getDefaultParameter(parameter: ByteBuffer): Optional<ByteBuffer> =
        super.getDefaultParameter(parameter).or {
            val key = parameter.duplicate().order(ByteOrder.nativeOrder())
            val value = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder())
            Optional.of(when (key.getInt(0)) {
                // The band index is the key's second int. Each centre is given in Hz and
                // multiplied by 1000, so 60 Hz becomes 60000 mHz.
                Equalizer.PARAM_CENTER_FREQ -> value.putInt(0, intArrayOf(60, 230, 910, 3600, 14000)[key.getInt(4)] * 1000)
                // Puts the minimum at offset 0 and the maximum at offset 2.
                Equalizer.PARAM_LEVEL_RANGE -> value.putShort(0, (-1500).toShort()).putShort(2, 1500.toShort())
                else -> ByteBuffer.allocate(2)
            })
        }
}
