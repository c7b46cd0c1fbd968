/*
 * Holds the player screen's state as Compose-observable properties and keeps it in step with the
 * playback service through a MediaController. The controller is bound asynchronously by connect,
 * which also loads saved settings and tuning from the "player432" preferences and installs a
 * listener that mirrors play state, current item, shuffle and repeat into the fields. Playback
 * controls forward to the controller and return quietly while it is still null, so they act only
 * after a successful connect. The library and exports run in coroutines on a caller-supplied
 * scope, reporting through tracks, exportProgress and message.
 */
package com.zalvilin.player432

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PlayerState {
    /**
     * Stays null until the asynchronous build in connect succeeds, and again if it fails.
     */
    var controller by mutableStateOf<MediaController?>(null)
    var isPlaying by mutableStateOf(false)
    var playbackState by mutableStateOf(Player.STATE_IDLE)
    /**
     * Kept as the string media id; currentTrack and onMediaItemTransition compare or parse it
     * against the numeric track id.
     */
    var currentMediaId by mutableStateOf<String?>(null)
    var currentTitle by mutableStateOf("")
    var currentArtist by mutableStateOf("")
    /**
     * Nothing here polls the player: this is set only by the seek methods and reset to 0 on an
     * item transition.
     */
    var positionMs by mutableStateOf(0L)
    var durationMs by mutableStateOf(0L)
    var shuffleOn by mutableStateOf(false)
    var repeatMode by mutableStateOf(Player.REPEAT_MODE_OFF)

    var tracks by mutableStateOf<List<Track>>(emptyList())
    var libraryLoaded by mutableStateOf(false)

    var tuningOn by mutableStateOf(true)
    var convMode by mutableStateOf(TuningMode.PITCH)

    var trackForPlaylist by mutableStateOf<Track?>(null)
    var trackForExport by mutableStateOf<Track?>(null)
    var exporting by mutableStateOf(false)
    var exportProgress by mutableStateOf(0f)
    var message by mutableStateOf<String?>(null)

    /**
     * With tuningOn false and convMode PITCH this yields OFF, while convMode keeps PITCH for when
     * tuning is turned back on.
     */
    val effectiveMode: TuningMode get() = if (tuningOn) convMode else TuningMode.OFF
    /**
     * A track with id 42 matches only the media id "42", the form mediaItemFor writes.
     */
    val currentTrack: Track?
        get() = tracks.firstOrNull { "${it.id}" == currentMediaId }

    /**
     * Set by connect; until then prefs() returns null and saveRdp and addCountry change only the
     * in-memory values.
     */
    private var appContext: Context? = null

    // Settings cards: the licence's stored state, the RDP link, the saved countries and the
    // (empty until something fills it) ad reporting.
    val activationCode: String get() = LicenseManager.token
    /**
     * Read from LicenseManager on each access rather than copied.
     */
    val isActivationValid: Boolean get() = LicenseManager.status == LicenseStatus.PRO
    val lastActivationCheckedAt: Long get() = LicenseManager.lastCheckedAt
    var rdpIp by mutableStateOf("")
    var rdpPort by mutableStateOf("")
    var rdpUsername by mutableStateOf("")
    var rdpPassword by mutableStateOf("")
    var countries by mutableStateOf<List<String>>(emptyList())
    /**
     * These three are fixed empty or zero values in this class.
     */
    val ads: List<AdEntry> = emptyList()
    val playlist: List<Int> = emptyList()
    val currentAdIndex = 0

    private fun prefs() = appContext?.getSharedPreferences("player432", Context.MODE_PRIVATE)

    private fun loadSettings(context: Context) {
        val p = context.getSharedPreferences("player432", Context.MODE_PRIVATE)
        rdpIp = p.getString("rdp_ip", "")!!
        rdpPort = p.getString("rdp_port", "")!!
        rdpUsername = p.getString("rdp_user", "")!!
        rdpPassword = p.getString("rdp_pass", "")!!
        // Countries are stored as one newline-joined string; an absent key gives "", whose single
        // empty piece the filter drops, so the list starts empty.
        countries = p.getString("countries", "")!!.split("\n").filter { it.isNotEmpty() }
    }

    fun saveRdp(ip: String, port: String, user: String, pass: String) {
        rdpIp = ip; rdpPort = port; rdpUsername = user; rdpPassword = pass
        prefs()?.edit()?.putString("rdp_ip", ip)?.putString("rdp_port", port)
            ?.putString("rdp_user", user)?.putString("rdp_pass", pass)?.apply()
    }

    /** An rdp:// link for RDP clients; the password never goes into it. */
    fun buildRdpLink(ip: String, port: String, user: String, pass: String): String {
        val address = if (port.isBlank()) ip else "$ip:$port"
        return "rdp://full%20address=s:${Uri.encode(address, ":")}" +
            if (user.isBlank()) "" else "&username=s:${Uri.encode(user)}"
    }

    /**
     * removeCountryAt indexes this filtered list, not the raw countries list.
     */
    fun filteredCountries(): List<String> = countries.filter { it.isNotBlank() }

    fun addCountry(name: String) {
        if (name.isBlank()) return
        // The name is trimmed but not checked for duplicates, so the same country can be added
        // twice.
        countries = countries + name.trim()
        saveCountries()
    }

    private fun saveCountries() { prefs()?.edit()?.putString("countries", countries.joinToString("\n"))?.apply() }

    /** Removes the entry at [index] of [filteredCountries]. */
    fun removeCountryAt(index: Int) {
        val name = filteredCountries().getOrNull(index) ?: return
        // List minus removes only the first equal entry, so one copy of a duplicated name remains.
        countries = countries - name
        saveCountries()
    }

    /** The last play that the history records, as proof of play. */
    fun latestProofText(): String {
        // Picks the newest play by timestamp; an empty history gives "None yet", and a track
        // missing from the loaded library falls back to "Track #id".
        val last = AppStore.history.maxByOrNull { it.playedAtMs } ?: return "None yet"
        val title = tracks.firstOrNull { it.id == last.trackId }?.title ?: "Track #${last.trackId}"
        return "$title · ${formatTimeOnly(last.playedAtMs)}"
    }

    fun connect(context: Context) {
        // Once a controller exists, later calls do nothing, so settings are not reloaded over
        // edits.
        if (controller != null) return
        // Only the application context is kept, so holding this state does not hold an activity.
        appContext = context.applicationContext
        loadSettings(context)
        // Restore tuning preferences.
        val prefs = context.getSharedPreferences("player432", Context.MODE_PRIVATE)
        tuningOn = prefs.getBoolean("tuningOn", true)
        // An unknown stored name makes valueOf throw, which falls back to PITCH.
        convMode = runCatching {
            TuningMode.valueOf(prefs.getString("convMode", "PITCH")!!)
        }.getOrDefault(TuningMode.PITCH)

        val sessionToken = SessionToken(
            context, ComponentName(context, PlaybackService::class.java)
        )
        // The callback runs on the main executor, so the Compose state below is written on the
        // main thread.
        val future = MediaController.Builder(context, sessionToken).buildAsync()
        Futures.addCallback(future, object : FutureCallback<MediaController> {
            override fun onSuccess(result: MediaController) {
                controller = result
                // Applies the restored tuning to the new controller, since applyTuning cannot
                // reach a controller that does not yet exist.
                result.playbackParameters = playbackParametersFor(effectiveMode)
                isPlaying = result.isPlaying
                playbackState = result.playbackState
                shuffleOn = result.shuffleModeEnabled
                repeatMode = result.repeatMode
                result.currentMediaItem?.let { item ->
                    currentMediaId = item.mediaId
                    currentTitle = item.mediaMetadata.title?.toString() ?: ""
                    currentArtist = item.mediaMetadata.artist?.toString() ?: ""
                }
                // An unknown duration is not positive, so the check keeps the previous durationMs
                // instead of storing it.
                if (result.duration > 0) durationMs = result.duration
                result.addListener(object : Player.Listener {
                    override fun onIsPlayingChanged(playing: Boolean) {
                        isPlaying = playing
                    }

                    override fun onPlaybackStateChanged(state: Int) {
                        playbackState = state
                        if (result.duration > 0) durationMs = result.duration
                    }

                    // Items whose media id is not numeric are shown but not recorded in the
                    // history.
                    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                        currentMediaId = mediaItem?.mediaId
                        currentTitle = mediaItem?.mediaMetadata?.title?.toString() ?: ""
                        currentArtist = mediaItem?.mediaMetadata?.artist?.toString() ?: ""
                        positionMs = 0L
                        // Log this to listening history.
                        mediaItem?.mediaId?.toLongOrNull()?.let { id ->
                            appContext?.let { AppStore.recordPlay(it, id) }
                        }
                    }

                    override fun onShuffleModeEnabledChanged(enabled: Boolean) {
                        shuffleOn = enabled
                    }

                    override fun onRepeatModeChanged(mode: Int) {
                        repeatMode = mode
                    }
                })
            }

            override fun onFailure(t: Throwable) {
                // Only a message is set; controller stays null, so a later connect call runs
                // again.
                message = "The player service failed to start: ${t.message}"
            }
        }, ContextCompat.getMainExecutor(context))
    }

    fun loadLibrary(context: Context, scope: CoroutineScope) {
        scope.launch {
            // The library loads on the IO dispatcher and the result is assigned back on the
            // scope's dispatcher, after which libraryLoaded flips.
            tracks = withContext(Dispatchers.IO) { MusicLibrary.load(context) }
            libraryLoaded = true
        }
    }

    private fun mediaItemFor(t: Track): MediaItem =
        MediaItem.Builder()
            .setMediaId("${t.id}")
            .setUri(t.uri)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(t.title)
                    .setArtist(t.artist)
                    .setAlbumTitle(t.album)
                    .build()
            )
            .build()

    fun playTracks(list: List<Track>, index: Int) {
        val c = controller ?: return
        if (list.isEmpty()) return
        // The start index is clamped: for three tracks an index of 5 starts at the third, and
        // playback begins at 0 ms.
        c.setMediaItems(list.map { mediaItemFor(it) }, index.coerceIn(0, list.size - 1), 0L)
        c.prepare()
        c.play()
        // This uses the raw index, so an out-of-range index records no play.
        list.getOrNull(index)?.let { appContext?.let { ctx -> AppStore.recordPlay(ctx, it.id) } }
    }

    fun togglePlay() {
        val c = controller ?: return
        // When nothing is queued and the player is idle, play starts the whole library from its
        // first track; otherwise it resumes the current queue.
        if (c.isPlaying) c.pause()
        else if (c.playbackState == Player.STATE_IDLE && c.mediaItemCount == 0 && tracks.isNotEmpty()) {
            playTracks(tracks, 0)
        } else c.play()
    }

    fun next() {
        controller?.seekToNextMediaItem()
    }

    fun prev() {
        controller?.seekToPreviousMediaItem()
    }

    fun seekBy(deltaMs: Long) {
        val c = controller ?: return
        // From 5000 ms a step of -10000 lands at 0; when the duration is unknown there is no upper
        // bound.
        val target = (c.currentPosition + deltaMs).coerceIn(0L, if (c.duration > 0) c.duration else Long.MAX_VALUE)
        c.seekTo(target)
        // positionMs is updated at once, because no listener reports seek positions.
        positionMs = target
    }

    fun seekTo(ms: Long) {
        controller?.seekTo(ms)
        positionMs = ms
    }

    fun toggleShuffle() {
        val c = controller ?: return
        // Only the controller is changed; shuffleOn follows through onShuffleModeEnabledChanged.
        c.shuffleModeEnabled = !c.shuffleModeEnabled
    }

    fun cycleRepeat() {
        val c = controller ?: return
        // Cycles OFF to ALL to ONE and back to OFF; any other value also goes to OFF.
        c.repeatMode = when (c.repeatMode) {
            Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL
            Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
            else -> Player.REPEAT_MODE_OFF
        }
    }

    /**
     * Each entry is the queue index, title and artist, with "" for missing metadata; no controller
     * gives an empty list.
     */
    fun queueSnapshot(): List<Triple<Int, String, String>> {
        val c = controller ?: return emptyList()
        return (0 until c.mediaItemCount).map { i ->
            val item = c.getMediaItemAt(i)
            Triple(i, item.mediaMetadata.title?.toString() ?: "", item.mediaMetadata.artist?.toString() ?: "")
        }
    }

    fun jumpToQueueIndex(index: Int) {
        val c = controller ?: return
        // Jumps to the start of that queue item and plays it.
        c.seekTo(index, 0L)
        c.play()
    }

    fun applyTuning(context: Context, on: Boolean, mode: TuningMode) {
        tuningOn = on
        convMode = mode
        // Writes the same keys that connect reads at startup.
        context.getSharedPreferences("player432", Context.MODE_PRIVATE).edit()
            .putBoolean("tuningOn", on)
            .putString("convMode", mode.name)
            .apply()
        // Uses the same rule as effectiveMode, so turning tuning off plays with the OFF parameters
        // while convMode is kept.
        controller?.playbackParameters = playbackParametersFor(if (on) mode else TuningMode.OFF)
    }

    fun startExport(context: Context, scope: CoroutineScope, track: Track, format: ExportFormat) {
        // The mode is captured before launching, so changing tuning during an export does not
        // affect it.
        val mode = effectiveMode
        exporting = true
        exportProgress = 0f
        scope.launch {
            try {
                val path = Exporter.export(context, track, mode, format) { p ->
                    exportProgress = p
                }
                // An OFF mode is labelled as PITCH in the message.
                message = "Exported at 432 Hz (${tuningLabel(if (mode == TuningMode.OFF) TuningMode.PITCH else mode)})\nSaved to $path"
            } catch (e: Exception) {
                message = "Export failed: ${e.message}"
            } finally {
                // Runs after success and failure alike, so the export indicator is always cleared.
                exporting = false
            }
        }
    }
}

/** An ad of the reporting cards: its file, type and unique id. */
data class AdEntry(val fileName: String, val type: String, val uniqueId: String)
