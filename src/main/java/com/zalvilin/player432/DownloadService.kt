package com.zalvilin.player432

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.IBinder
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Foreground service that drains [DownloadQueue] into the yt-dlp engine,
 * writing progress into the queue items (and a single reusing notification).
 * A new intent for an already-running service just re-drains, so queued
 * downloads start automatically one after another.
 */
class DownloadService : Service() {

    // Application context, set whenever the service is started or created.
    companion object {
        /**
         * Reading this before start() or onCreate() has run throws.
         */
        lateinit var appContext: Context
            private set

        fun start(context: Context) {
            appContext = context.applicationContext
            context.startForegroundService(Intent(context, DownloadService::class.java))
        }

        private const val CHANNEL_ID = "downloads"
        private const val NOTIF_ID = 4323
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    private var processing = false
    @Volatile
    private var lastStartId = 0

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW)
        )
        // A service started with startForegroundService must call startForeground promptly.
        startForeground(NOTIF_ID, notification("Preparing download…", null))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lastStartId = startId
        drain()
        // If the system recreates the service, drain() picks up whatever is still QUEUED.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    @Synchronized
    private fun drain() {
        // A start that arrives while the loop runs launches nothing; the running loop re-reads the
        // queue and will reach the new item.
        if (processing) return
        processing = true
        scope.launch {
            try {
                // Items are processed one at a time, taking the first QUEUED entry in list order
                // on each pass.
                while (true) {
                    val next = DownloadQueue.items
                        .firstOrNull { it.status == DownloadStatus.QUEUED } ?: break
                    process(next)
                }
            } finally {
                // Runs on every exit from the loop, including cancellation, so a later start can
                // drain again. An item queued after the loop's last look is drained here, and a
                // start that came in since keeps the service (stopSelf with the last start's id).
                processing = false
                if (DownloadQueue.items.any { it.status == DownloadStatus.QUEUED }) drain()
                else stopSelf(lastStartId)
            }
        }
    }

    /** True once the user cancelled [id] — its IO exception must not read as an error. */
    private fun wasCancelled(id: String) =
        DownloadQueue.items.firstOrNull { it.id == id }?.status == DownloadStatus.CANCELLED

    private suspend fun process(item: DownloadItem) {
        // Marking the item DOWNLOADING first makes enqueue() treat it as a duplicate.
        var current = item.copy(status = DownloadStatus.DOWNLOADING, progress = 0f)
            .also { DownloadQueue.update(it) }
        notifyUpdate(notification("Downloading: ${item.title}", 0))
        try {
            val file = YtDownloader.download(item) { p ->
                if (wasCancelled(item.id)) return@download
                current = current.copy(progress = p).also { DownloadQueue.update(it) }
                // p is a fraction; 0.375 shows as 37 because toInt truncates.
                notifyUpdate(notification("Downloading: ${item.title}", (p * 100).toInt()))
            }
            // A cancel does not always surface as an exception, so the status is checked again
            // here.
            if (wasCancelled(item.id)) {
                // Killed mid-run: the temp folder (partial parts included) is
                // garbage — clear it quietly.
                runCatching {
                    java.io.File(
                        getExternalFilesDir(Environment.DIRECTORY_MUSIC),
                        "ytdl/${item.id}",
                    ).deleteRecursively()
                }
                return
            }
            // The library save is the part that must not silently vanish; the
            // clear-up afterwards is not worth failing a finished download over.
            val libraryUri = YtDownloader.saveToMusicLibrary(
                applicationContext, file, item.title, item.artist
            )
            // The name is captured before its folder is deleted and becomes the export name.
            val savedName = file.name
            runCatching { java.io.File(file.parent ?: "").deleteRecursively() }
            // The temp file is already gone at this point, so a failed save leaves nothing behind.
            if (libraryUri == null) {
                DownloadQueue.update(current.copy(
                    status = DownloadStatus.ERROR,
                    error = "Could not save to the Music library",
                ))
                return
            }
            if (DownloadsPrefs.auto432) {
                notifyUpdate(notification("Retuning to 432 Hz: ${item.title}", null))
                // A failed retune still leaves the saved download in place.
                runCatching {
                    Exporter.exportUri(applicationContext, libraryUri, savedName,
                        TuningMode.PITCH, ExportFormat.M4A, "432 Player Downloads") { }
                }
            }
            // DONE is written before onItemDone fires, so the callback sees the final status.
            DownloadQueue.update(current.copy(status = DownloadStatus.DONE, progress = 1f))
            notifyUpdate(notification("Saved to your library: ${item.title}", null))
            DownloadQueue.onItemDone?.invoke()
        } catch (e: Exception) {
            // An exception from a killed process leaves the item CANCELLED.
            if (wasCancelled(item.id)) return // destroyed process — user's choice
            DownloadQueue.update(current.copy(
                status = DownloadStatus.ERROR,
                error = YtDownloader.humanMessage(
                    e, "Download failed — try again in a bit or try another video."),
            ))
            notifyUpdate(notification("Download failed: ${item.title}", null))
        }
    }

    private fun notifyUpdate(n: Notification) {
        getSystemService(NotificationManager::class.java).notify(NOTIF_ID, n)
    }

    private fun notification(text: String, percent: Int?): Notification {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every update.
        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("432 Player · Downloads")
            .setContentText(text)
            .setContentIntent(open)
            .setOngoing(percent != null)
        // Without a percent there is no bar, and the notification can be dismissed.
        if (percent != null) builder.setProgress(100, percent, false)
        return builder.build()
    }
}
