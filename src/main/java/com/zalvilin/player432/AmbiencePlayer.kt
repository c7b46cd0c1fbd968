package com.zalvilin.player432

import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * Ambience looper, driven by AmbiencePack.
 *
 * play(id) plays the downloaded file if present, otherwise falls back to the
 * bundled asset loop, so there is always sound before any download completes.
 */
class AmbiencePlayer(private val context: Context) {

    private val player: ExoPlayer = ExoPlayer.Builder(context.applicationContext).build().apply {
        // With a single media item, REPEAT_MODE_ALL loops it endlessly.
        repeatMode = Player.REPEAT_MODE_ALL
    }
    var currentName: String? = null
        private set

    var volume: Float = 0.7f
        set(value) { field = value; player.volume = value }

    /** Start/switch ambience. Uses the downloaded loop if available, else the bundled asset. */
    fun play(name: String) {
        // The same name resumes without a reload. A download that finished after an asset fallback
        // is used only after stop() or a switch to another name.
        if (currentName == name) { player.play(); return }
        currentName = name
        val localFile = AmbiencePack.localFile(context, name)
        val item = if (localFile != null) {
            MediaItem.fromUri(Uri.fromFile(localFile))
        } else {
            // Fallback: bundled asset loop.
            MediaItem.fromUri("asset:///ambience/$name.ogg")
        }
        player.setMediaItem(item)
        // The initial 0.7 is never pushed by the setter, so it is applied here.
        player.volume = volume
        player.prepare()
        player.play()
    }

    fun pause() = player.pause()
    fun resume() { if (currentName != null) { player.play() } }
    fun stop() { player.stop(); player.clearMediaItems(); currentName = null }
    val isPlaying: Boolean get() = player.isPlaying
}
