/*
 * Looks in the track's folder, resolved against external storage, for a lyrics file with the same
 * base name, trying .lrc before .txt. Reading runs on the IO dispatcher. A file whose text strips
 * to nothing falls through to the next extension, and null is returned when neither gives text.
 */
package com.zalvilin.player432

import android.content.Context
import android.os.Environment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/** A track's lyrics: an .lrc or .txt beside its file, or null when there is none. */
object LyricsReader {
    /**
     * Matches [mm:ss], [mm:ss.xx] or [mm:ss:xx]; for example, [01:02.50]Hello becomes Hello.
     */
    private val LRC_TIME = Regex("""\[\d+:\d+(?:[.:]\d+)?]""")
    private val LRC_TAG = Regex("""\[[a-z]+:.*]""")

    suspend fun read(context: Context, track: Track): String? = withContext(Dispatchers.IO) {
        val dir = File(Environment.getExternalStorageDirectory(), track.folderPath)
        val base = track.displayName.substringBeforeLast('.')
        for (ext in listOf("lrc", "txt")) {
            val f = File(dir, "$base.$ext")
            if (f.isFile) {
                // Timestamps of synced lyrics are dropped, and so are tag lines such as [ar:…].
                val text = f.readLines().mapNotNull { line ->
                    if (line.matches(LRC_TAG)) null else line.replace(LRC_TIME, "").trim()
                }.joinToString("\n").trim()
                if (text.isNotEmpty()) return@withContext text
            }
        }
        null
    }
}
