package com.zalvilin.player432

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.yausername.youtubedl_android.YoutubeDL

/**
 * Process-wide download queue. [DownloadService] drains it into the yt-dlp
 * engine. The list is Compose state, so every replacement re-renders observers. The main thread
 * and the service's thread both replace it, so each read-modify-write holds the queue's lock.
 */
object DownloadQueue {
    var items by mutableStateOf<List<DownloadItem>>(emptyList())
        internal set

    /**
     * Fired on the service's IO thread after an item finishes [DownloadStatus.DONE].
     */
    var onItemDone: (() -> Unit)? = null

    private val ID_PATTERNS = listOf(
        Regex("[?&]v=([A-Za-z0-9_-]{11})"),
        Regex("youtu\\.be/([A-Za-z0-9_-]{11})"),
        Regex("/(?:shorts|embed|live|v)/([A-Za-z0-9_-]{11})"),
    )

    fun videoIdOf(url: String): String? = ID_PATTERNS.firstNotNullOfOrNull {
        it.find(url)?.groupValues?.get(1)
    }

    /** False when the very same video is already waiting or in flight. */
    @Synchronized
    fun enqueue(
        context: Context,
        url: String,
        title: String,
        artist: String,
        thumbnail: String?,
    ): Boolean {
        val id = videoIdOf(url)
        // Only QUEUED and DOWNLOADING entries block. Matching by extracted id also catches the
        // same video under another URL form, such as ?v= versus youtu.be.
        val duplicate = items.any {
            (it.status == DownloadStatus.QUEUED || it.status == DownloadStatus.DOWNLOADING) &&
                (it.url == url || (id != null && videoIdOf(it.url) == id))
        }
        if (duplicate) return false
        // The list is replaced rather than mutated so the Compose state sees the change.
        items = items + DownloadItem(url = url, title = title, artist = artist, thumbnail = thumbnail)
        DownloadService.start(context)
        return true
    }

    /** Replaces [item] by id so Compose re-renders the row. */
    @Synchronized
    fun update(item: DownloadItem) {
        // An id that is not in the list leaves the contents unchanged.
        items = items.map { if (it.id == item.id) item else it }
    }

    fun cancel(item: DownloadItem) {
        // Kill the live yt-dlp process if that's what's running — its IO
        // exception lands in the service's catch → CANCELLED (not ERROR).
        runCatching { YoutubeDL.getInstance().destroyProcessById(item.id) }
        update(item.copy(status = DownloadStatus.CANCELLED))
    }

    @Synchronized
    fun clearFinished() {
        // Keeps only active entries; DONE, ERROR and CANCELLED rows are dropped.
        items = items.filter {
            it.status == DownloadStatus.QUEUED || it.status == DownloadStatus.DOWNLOADING
        }
    }
}
