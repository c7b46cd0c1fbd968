/*
 * Holds one audio item's metadata, and albumArtUri derives a content URI by appending albumId to
 * the media store album-art path.
 */
package com.zalvilin.player432

import android.content.ContentUris
import android.net.Uri

data class Track(
    val id: Long,
    val title: String,
    val artist: String,
    val album: String,
    val albumId: Long,
    val durationMs: Long,
    val uri: Uri,
    val displayName: String,
    val folderName: String,
    val folderPath: String,
    val dateAddedSec: Long,
) {
    /**
     * Declared in the body, so it is recomputed on each read and excluded from equals and copy.
     */
    val albumArtUri: Uri
        get() = ContentUris.withAppendedId(
            Uri.parse("content://media/external/audio/albumart"),
            albumId,
        )
}
