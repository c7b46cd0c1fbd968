/*
 * Runs playback in a media session service that owns one ExoPlayer, publishes it through
 * PlayerBridge and attaches audio effects to its audio session. A main-thread loop runs every 200
 * ms and sets the player volume from the VolumeBus factors and a crossfade envelope. The loop
 * marks a track that has faded out, and the item-transition listener then starts a fade-in for the
 * next track. The session callback adds stop and volume buttons. onDestroy stops the loop before
 * it releases the player.
 */
package com.zalvilin.player432

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.media3.common.AudioAttributes
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.session.CommandButton
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class PlaybackService : MediaSessionService() {
    private var mediaSession: MediaSession? = null
    private var playerRef: ExoPlayer? = null

    private val handler = Handler(Looper.getMainLooper())
    /**
     * The loop reposts itself until onDestroy removes it. runCatching swallows a failed tick, so
     * postDelayed still runs and the loop keeps going.
     */
    private val tick = object : Runnable {
        override fun run() {
            playerRef?.let { p -> runCatching { crossfadeTick(p) } }
            handler.postDelayed(this, 200)
        }
    }

    /**
     * Holds the wall-clock time when the current fade-in began, or -1 when there is none. While it
     * is positive, crossfadeTick does no fade-out.
     */
    private var fadeInStartMs: Long = -1
    /**
     * Holds the index of the item whose fade-out reached its last 250 ms, or -1. The transition
     * listener reads it and then resets it.
     */
    private var fadedOutForIndex: Int = -1

    override fun onCreate() {
        super.onCreate()

        val exo = ExoPlayer.Builder(this)
            .setAudioAttributes(AudioAttributes.DEFAULT, true)
            .setHandleAudioBecomingNoisy(true)
            .build()
        playerRef = exo
        PlayerBridge.player = exo

        // Attaches to the first audio session ID. The listener below attaches again whenever the
        // ID changes.
        AudioFx.attach(applicationContext, exo.audioSessionId)

        exo.addAnalyticsListener(object : AnalyticsListener {
            override fun onAudioSessionIdChanged(eventTime: AnalyticsListener.EventTime, audioSessionId: Int) {
                AudioFx.attach(applicationContext, audioSessionId)
            }
        })

        exo.addListener(object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                // Only a transition that follows a marked fade-out fades in. A skip in mid-track
                // leaves the mark at -1, so the next track starts at full volume.
                if (VolumeBus.crossfadeSec > 0 && fadedOutForIndex >= 0) {
                    fadeInStartMs = System.currentTimeMillis()
                }
                fadedOutForIndex = -1
            }
        })

        mediaSession = MediaSession.Builder(this, exo)
            .setCallback(SessionCallback())
            .build()

        mediaSession?.setCustomLayout(customLayout())
        // Starts the volume loop.
        handler.post(tick)
    }

    /**
     * With crossfadeSec 3, fadeMs is 3000. At 1500 ms after the fade-in starts, t is 0.5, so
     * fadeInFactor is 0.5. With 750 ms left in a track, fadeOutFactor is 0.25.
     */
    private fun crossfadeTick(p: ExoPlayer) {
        val fadeMs = VolumeBus.crossfadeSec * 1000L
        val now = System.currentTimeMillis()

        var fadeInFactor = 1f
        if (fadeMs > 0 && fadeInStartMs > 0) {
            val t = (now - fadeInStartMs).toFloat() / fadeMs.toFloat()
            if (t >= 1f) { fadeInStartMs = -1; fadeInFactor = 1f } else fadeInFactor = t.coerceIn(0f, 1f)
        }

        var fadeOutFactor = 1f
        // Fade-out applies only when no fade-in is running and playback will move on to another
        // item. Repeat-one and the last item in the queue keep full volume.
        if (fadeMs > 0 && fadeInStartMs < 0 &&
            p.isPlaying && p.repeatMode != Player.REPEAT_MODE_ONE && p.hasNextMediaItem()
        ) {
            val dur = p.duration
            val pos = p.currentPosition
            val remaining = dur - pos
            // A zero or unknown duration never fades. A position that has reached the end stays
            // faded out until the next track takes over.
            if (dur > 0 && remaining <= fadeMs) {
                fadeOutFactor = (remaining.toFloat() / fadeMs.toFloat()).coerceIn(0f, 1f)
                // 250 ms is more than the 200 ms tick, so a tick on schedule should land in this
                // window. The mark lets the next track fade in; later ticks for this index keep
                // fading out, so the track's last milliseconds don't jump back to full volume.
                if (remaining <= 250L) fadedOutForIndex = p.currentMediaItemIndex
            }
        }

        // All factors multiply together, and the result is clamped to 0..1. For example, 1 × 0.8 ×
        // 0.5 × 1 gives a volume of 0.4.
        val finalVol = (VolumeBus.musicFactor * VolumeBus.musicUserVolume * fadeInFactor * fadeOutFactor)
            .coerceIn(0f, 1f)
        p.volume = finalVol
    }

    /**
     * The session at onCreate and every connecting controller get this same three-button layout.
     */
    private fun customLayout() = ImmutableList.of(
        CommandButton.Builder()
            .setSessionCommand(SessionCommand(CMD_STOP, Bundle.EMPTY))
            .setIconResId(R.drawable.ic_stop)
            .setDisplayName("Stop")
            .setEnabled(true)
            .build(),
        CommandButton.Builder()
            .setSessionCommand(SessionCommand(CMD_VOL_DOWN, Bundle.EMPTY))
            .setIconResId(R.drawable.ic_vol_down)
            .setDisplayName("Volume \u2212")
            .setEnabled(true)
            .build(),
        CommandButton.Builder()
            .setSessionCommand(SessionCommand(CMD_VOL_UP, Bundle.EMPTY))
            .setIconResId(R.drawable.ic_vol_up)
            .setDisplayName("Volume +")
            .setEnabled(true)
            .build(),
    )

    override fun onGetSession(controller: MediaSession.ControllerInfo): MediaSession? = mediaSession

    override fun onDestroy() {
        // The tick is removed first, so it cannot run against a released player.
        handler.removeCallbacks(tick)
        // The bridge is cleared only if it still points to this service's player.
        if (PlayerBridge.player == playerRef) PlayerBridge.player = null
        mediaSession?.run {
            player.release()
            release()
        }
        mediaSession = null
        playerRef = null
        super.onDestroy()
    }

    private inner class SessionCallback : MediaSession.Callback {
        override fun onConnect(
            session: MediaSession,
            controller: MediaSession.ControllerInfo
        ): MediaSession.ConnectionResult {
            // Adds the three custom actions to the default commands, so controllers are allowed to
            // send them.
            val sessionCommands = MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS
                .buildUpon()
                .add(SessionCommand(CMD_VOL_DOWN, Bundle.EMPTY))
                .add(SessionCommand(CMD_VOL_UP, Bundle.EMPTY))
                .add(SessionCommand(CMD_STOP, Bundle.EMPTY))
                .build()

            val playerCommands = MediaSession.ConnectionResult.DEFAULT_PLAYER_COMMANDS

            return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                .setAvailableSessionCommands(sessionCommands)
                .setAvailablePlayerCommands(playerCommands)
                .setCustomLayout(customLayout())
                .build()
        }

        override fun onCustomCommand(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            customCommand: SessionCommand,
            args: Bundle
        ): ListenableFuture<SessionResult> {
            // Any other action falls through and still reports success.
            when (customCommand.customAction) {
                CMD_STOP -> { playerRef?.stop(); playerRef?.clearMediaItems() }
                // Each press moves the user volume by 0.10 from its current value.
                CMD_VOL_DOWN -> VolumeBus.setMusicVolume(applicationContext, VolumeBus.musicUserVolume - 0.10f)
                CMD_VOL_UP -> VolumeBus.setMusicVolume(applicationContext, VolumeBus.musicUserVolume + 0.10f)
            }
            return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
        }
    }

    companion object {
        /**
         * These strings must match across the layout, onConnect and onCustomCommand.
         */
        const val CMD_STOP = "com.zalvilin.player432.STOP"
        const val CMD_VOL_DOWN = "com.zalvilin.player432.VOL_DOWN"
        const val CMD_VOL_UP = "com.zalvilin.player432.VOL_UP"
    }
}
