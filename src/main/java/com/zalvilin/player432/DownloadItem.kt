/*
 * Describes one download entry with its source url, display metadata, status starting at QUEUED,
 * progress, and optional error message.
 */
package com.zalvilin.player432

import java.util.UUID

/**
 * Omitting id generates a fresh random UUID, whereas copy() keeps the existing one.
 */
data class DownloadItem(
    val id: String = UUID.randomUUID().toString(),
    val url: String,
    val title: String,
    val artist: String,
    val thumbnail: String?,
    val status: DownloadStatus = DownloadStatus.QUEUED,
    val progress: Float = 0f,
    val error: String? = null
)
