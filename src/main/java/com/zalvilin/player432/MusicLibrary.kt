/*
 * Queries MediaStore's external audio collection for items not flagged as non-music, sorted by
 * title without regard to case, and turns each row into a Track. Blank or missing fields get
 * readable fallbacks, and a null cursor gives an empty list.
 */
package com.zalvilin.player432

import android.content.ContentUris
import android.content.Context
import android.provider.MediaStore

/** Reads the device's music through MediaStore. */
object MusicLibrary {
    fun load(context: Context): List<Track> {
        val collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val proj = arrayOf(
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.RELATIVE_PATH,
            MediaStore.Audio.Media.DATE_ADDED,
        )
        val out = mutableListOf<Track>()
        context.contentResolver.query(
            collection, proj, "${MediaStore.Audio.Media.IS_MUSIC} != ?", arrayOf("0"),
            "${MediaStore.Audio.Media.TITLE} COLLATE NOCASE ASC",
        )?.use { c ->
            while (c.moveToNext()) {
                // Column indexes follow the order of proj, so 0 is _ID and 8 is DATE_ADDED;
                // reordering proj means changing these indexes too.
                val id = c.getLong(0)
                // A blank title falls back to the file name without its extension, so song.mp3
                // gives song.
                val name = c.getString(6).orEmpty()
                // A RELATIVE_PATH such as Music/Rock/ gives the folderName Rock, and a missing
                // path leaves both folder fields empty.
                val rel = c.getString(7).orEmpty()
                out.add(Track(
                    id = id,
                    title = c.getString(1)?.takeIf { it.isNotBlank() } ?: name.substringBeforeLast('.'),
                    artist = c.getString(2)?.takeIf { it.isNotBlank() && it != MediaStore.UNKNOWN_STRING } ?: "Unknown artist",
                    album = c.getString(3)?.takeIf { it.isNotBlank() } ?: "Unknown album",
                    albumId = c.getLong(4),
                    durationMs = c.getLong(5),
                    uri = ContentUris.withAppendedId(collection, id),
                    displayName = name,
                    folderName = rel.trimEnd('/').substringAfterLast('/'),
                    folderPath = rel,
                    dateAddedSec = c.getLong(8),
                ))
            }
        }
        return out
    }
}
