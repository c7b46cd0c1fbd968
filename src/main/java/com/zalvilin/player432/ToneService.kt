/*
 * Runs a foreground service whose media-style notification mirrors and drives the playback state
 * held in ToneController. onCreate creates the channel, takes audio focus and calls
 * startForeground, then starts a one-second ticker that re-posts the notification and stops the
 * service once ToneController.hasAudio is false. Notification buttons send PendingIntents back to
 * this service, and onStartCommand forwards each action to ToneController. Audio focus is held
 * except when ToneController.layerMode and LicenseManager.hasAccess are both true.
 */
package com.zalvilin.player432

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Foreground service for tone / ambience playback. It hosts the media-style
 * notification with play/pause, stop and volume buttons. Audio playback itself
 * lives in [ToneController].
 */
class ToneService : Service() {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and Dispatchers.Main runs
     * notify and stopSelf on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var ticker: Job? = null
    /**
     * Non-null only between a requestFocus and the next abandonFocus; onStartCommand reads it to
     * avoid requesting focus twice.
     */
    private var focusRequest: AudioFocusRequest? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NotificationManager::class.java)
        // The channel has to exist before startForeground posts to it, and IMPORTANCE_LOW posts
        // without sound.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Frequencies & Sessions", NotificationManager.IMPORTANCE_LOW)
        )
        requestFocus()
        startForeground(NOTIF_ID, buildNotification())
        // Besides updating the countdown text, this loop is what ends the service when audio runs
        // out; the break stops polling before onDestroy cancels the scope.
        ticker = scope.launch {
            while (true) {
                delay(1_000)
                if (!ToneController.hasAudio) { stopSelf(); break }
                val mgr = getSystemService(NotificationManager::class.java)
                mgr.notify(NOTIF_ID, buildNotification())
            }
        }
    }

    /**
     * A null intent, as after a sticky restart, matches no action and only re-checks audio focus.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_TOGGLE -> ToneController.togglePause(applicationContext)
            ACTION_STOP -> ToneController.stopAll(applicationContext)
            ACTION_VOL_UP -> ToneController.stepVolume(+1)
            ACTION_VOL_DOWN -> ToneController.stepVolume(-1)
        }
        // Volume changes are re-posted at once so the percentage updates immediately; toggle and
        // stop wait for the next tick.
        if (intent?.action == ACTION_VOL_UP || intent?.action == ACTION_VOL_DOWN) {
            val mgr = getSystemService(NotificationManager::class.java)
            mgr.notify(NOTIF_ID, buildNotification())
        }
        // In layer mode (with access) audio focus is released; otherwise it is
        // requested again if not currently held.
        val layerRouting = ToneController.layerMode && LicenseManager.hasAccess
        // Re-checked on every command because layer mode may have changed since the last one.
        if (layerRouting) abandonFocus() else if (focusRequest == null) requestFocus()
        return START_STICKY
    }

    override fun onDestroy() {
        ticker?.cancel()
        scope.cancel()
        abandonFocus()
        super.onDestroy()
    }

    private fun requestFocus() {
        // No audio focus while layering.
        if (ToneController.layerMode && LicenseManager.hasAccess) return
        // The result of requestAudioFocus is ignored, so focusRequest is stored even if focus is
        // denied.
        val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            .setOnAudioFocusChangeListener { /* focus changes are ignored */ }
            .build()
        focusRequest = req
        getSystemService(AudioManager::class.java).requestAudioFocus(req)
    }

    private fun abandonFocus() {
        // Returns early when nothing is held, so calling it twice, as onStartCommand and then
        // onDestroy may, does nothing the second time.
        getSystemService(AudioManager::class.java).abandonAudioFocusRequest(focusRequest ?: return)
        focusRequest = null
    }

    /**
     * Each button gets its own requestCode and action, so the four PendingIntents stay separate.
     */
    private fun actionIntent(requestCode: Int, action: String): PendingIntent {
        val intent = Intent(this, ToneService::class.java).setAction(action)
        return PendingIntent.getService(
            this, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun buildNotification(): Notification {
        val openApp = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Title falls back in order: config title, then an ambience name such as "rain" shown as
        // "Ambience · Rain", then "432 Player".
        val cfg = ToneController.activeConfig
        val title = cfg?.title
            ?: ToneController.ambienceName?.let { "Ambience · ${it.replaceFirstChar { c -> c.uppercase() }}" }
            ?: "432 Player"
        val vol = "Vol ${ToneController.volumePercent}%"
        val text = when {
            ToneController.isPaused -> "Paused · $vol"
            cfg != null && cfg.durationSec > 0L -> {
                // With durationSec 600 and elapsedSec 125, left is 475, shown as "7:55 left";
                // coerceAtLeast keeps an overrun at "0:00".
                val left = (cfg.durationSec - ToneController.elapsedSec).coerceAtLeast(0)
                "Playing · ${left / 60}:${"%02d".format(left % 60)} left · $vol"
            }
            else -> "Playing · $vol"
        }
        // The compact view shows actions 0, 2 and 3 (play/pause, volume down, volume up), so Stop
        // appears only when the notification is expanded.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_wave)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(openApp)
            .setOngoing(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setColor(0xFF0B0B0B.toInt())
            .setColorized(true)
            .setStyle(MediaStyle().setShowActionsInCompactView(0, 2, 3))
            .addAction(
                if (ToneController.isPaused) R.drawable.ic_play else R.drawable.ic_pause,
                if (ToneController.isPaused) "Play" else "Pause",
                actionIntent(1, ACTION_TOGGLE)
            )
            .addAction(R.drawable.ic_stop, "Stop", actionIntent(2, ACTION_STOP))
            .addAction(R.drawable.ic_vol_down, "Volume −", actionIntent(3, ACTION_VOL_DOWN))
            .addAction(R.drawable.ic_vol_up, "Volume +", actionIntent(4, ACTION_VOL_UP))
            .build()
    }

    companion object {
        const val ACTION_TOGGLE = "com.zalvilin.player432.TONE_TOGGLE"
        const val ACTION_STOP = "com.zalvilin.player432.TONE_STOP"
        const val ACTION_VOL_UP = "com.zalvilin.player432.TONE_VOL_UP"
        const val ACTION_VOL_DOWN = "com.zalvilin.player432.TONE_VOL_DOWN"
        private const val CHANNEL_ID = "tones"
        private const val NOTIF_ID = 4322

        /**
         * The service must then call startForeground promptly, which onCreate does.
         */
        fun start(context: Context) {
            context.startForegroundService(Intent(context, ToneService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, ToneService::class.java))
        }
    }
}
