/*
 * Turns an M3U or PLS playlist file into a new playlist of library track ids. importFromUri reads
 * the picked file through the content resolver, decodes the bytes with decodeText and picks a
 * parser in parse. It then maps each entry to a Track in resolve and hands the ids to
 * AppStore.createPlaylistWithTracks. scanDevice is a separate MediaStore lookup that lists
 * candidate files to pass in. No state is kept between calls; every lookup map is rebuilt on each
 * resolve.
 */
package com.zalvilin.player432

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import java.net.URLDecoder
import java.nio.charset.CodingErrorAction
import kotlin.math.abs

/**
 * Imports M3U and PLS playlists. Parsing and path/title resolution are pure;
 * I/O is limited to a MediaStore query and reading the picked playlist file.
 */
object PlaylistImport {

    /**
     * durationSec is -1 when the source gives no usable length, and title is null when absent.
     */
    data class Entry(val path: String, val title: String?, val durationSec: Int)
    /**
     * parse always fills name, falling back to fallbackName when the text has none.
     */
    data class Parsed(val name: String?, val entries: List<Entry>)

    /**
     * The text is treated as PLS if it opens with a [playlist] header (any case) or any line
     * starts with File<digits>=; everything else, including bare path lists, goes to the M3U
     * parser.
     */
    fun parse(text: String, fallbackName: String): Parsed {
        val t = text.trimStart(*charArrayOf())
        val isPls = t.startsWith("[playlist]", ignoreCase = true) ||
            Regex("(?m)^File\\d+=").containsMatchIn(t)
        return if (isPls) parsePls(t, fallbackName) else parseM3u(t, fallbackName)
    }

    /**
     * An #EXTINF line sets a pending duration and title that attach to the next path line only.
     */
    private fun parseM3u(text: String, fallbackName: String): Parsed {
        val out = mutableListOf<Entry>()
        var name: String? = null
        var duration = -1
        var title: String? = null
        for (raw in text.lineSequence()) {
            val line = raw.trim()
            when {
                // If several #PLAYLIST lines appear, the last one wins, and a blank value counts
                // as none.
                line.startsWith("#PLAYLIST:", true) -> name = line.substringAfter(':').trim().ifBlank { null }
                line.startsWith("#EXTINF:", true) -> {
                    val body = line.substringAfter(':')
                    // For example, "#EXTINF:215,Artist - Song" gives 215 and "Artist - Song";
                    // "#EXTINF:-1" gives -1 and a null title, because substringAfter with no comma
                    // returns "".
                    duration = body.substringBefore(',').trim().toIntOrNull() ?: -1
                    title = body.substringAfter(',', "").trim().ifBlank { null }
                }
                // This branch must follow the #PLAYLIST and #EXTINF branches, since when takes the
                // first match; #EXTM3U and other directives are dropped here.
                line.startsWith("#") || line.isBlank() -> {}
                else -> {
                    // The path is stored as written and is only normalized later in resolve.
                    out.add(Entry(line, title, duration))
                    // Resetting keeps a following path with no #EXTINF from inheriting this title
                    // and length.
                    title = null
                    duration = -1
                }
            }
        }
        return Parsed(name ?: fallbackName, out)
    }

    /**
     * Lines are joined by their numeric suffix, and the sorted map makes output follow that number
     * rather than line order. A repeated index keeps the last value, and a Title or Length with no
     * matching File is dropped.
     */
    private fun parsePls(text: String, fallbackName: String): Parsed {
        val files = sortedMapOf<Int, String>()
        val titles = mutableMapOf<Int, String>()
        val lens = mutableMapOf<Int, Int>()
        for (raw in text.lineSequence()) {
            val line = raw.trim()
            val eq = line.indexOf('=')
            // This skips lines with no '=' or starting with '=', such as the [playlist] header.
            if (eq <= 0) continue
            val key = line.substring(0, eq).trim()
            val v = line.substring(eq + 1).trim()
            // Every digit in the key is used, so "File12" gives 12, while digit-free keys like
            // "NumberOfEntries" or "Version" are skipped.
            val idx = key.filter { it.isDigit() }.toIntOrNull() ?: continue
            when {
                key.startsWith("File", true) -> files[idx] = v
                key.startsWith("Title", true) -> titles[idx] = v
                key.startsWith("Length", true) -> lens[idx] = v.toIntOrNull() ?: -1
            }
        }
        val out = files.map { (i, p) -> Entry(p, titles[i], lens[i] ?: -1) }
        return Parsed(fallbackName, out)
    }

    /** Strips a file:// prefix (URL-decoding the rest when possible) and
     *  converts backslashes to forward slashes. */
    private fun normalizePath(p: String): String {
        var s = p.trim()
        if (s.startsWith("file://", true)) {
            s = s.removePrefix("file://").removePrefix("localhost")
            runCatching { s = URLDecoder.decode(s, "UTF-8") }
        }
        return s.replace('\\', '/')
    }

    /**
     * No separator is inserted between folderPath and displayName.
     */
    private fun trackAbsPath(t: Track): String =
        "/storage/emulated/0/" + t.folderPath.trimStart(*charArrayOf()) + t.displayName

    /**
     * Resolve parsed entries to library track ids. Strategy per entry, most
     * specific first: absolute path -> relative to playlist folder -> path
     * suffix (folder + filename) -> unique filename -> duration+title
     * tiebreak among same-named files. Unmatched entries and duplicate ids
     * are skipped.
     */
    fun resolve(entries: List<Entry>, tracks: List<Track>, baseFolderAbs: String?): List<Long> {
        val byAbs = HashMap<String, Track>()
        val byName = HashMap<String, MutableList<Track>>()
        for (t in tracks) {
            // Keys are lowercased so matching ignores case. A repeated absolute path keeps the
            // last track, while byName keeps every same-named track in list order.
            byAbs[trackAbsPath(t).lowercase()] = t
            byName.getOrPut(t.displayName.lowercase()) { mutableListOf() }.add(t)
        }
        val out = mutableListOf<Long>()
        for (e in entries) {
            val np = normalizePath(e.path)
            val key = np.lowercase()
            var hit: Track? = if (np.startsWith("/")) byAbs[key] else null
            // A relative entry is first tried under the playlist's own folder.
            if (hit == null && baseFolderAbs != null && !np.startsWith("/")) {
                hit = byAbs[(baseFolderAbs.trimEnd(*charArrayOf()) + "/" + np).lowercase()]
            }
            // This scans every track. For example, "Music/Album/a.mp3" matches any path ending in
            // "/music/album/a.mp3", and the first hit follows HashMap iteration order.
            if (hit == null && np.contains('/')) {
                val suffix = "/" + key.trimStart(*charArrayOf())
                hit = byAbs.entries.firstOrNull { it.key.endsWith(suffix) }?.value
            }
            if (hit == null) {
                val name = np.substringAfterLast('/').lowercase()
                val same = byName[name] ?: emptyList()
                hit = when {
                    same.size == 1 -> same[0]
                    // Same-named tracks are narrowed first by length within 3 seconds (for
                    // example, 217400 ms gives 217, which is within 3 of an entry's 215). Next
                    // comes the title after " - ", so "Artist - Song" compares as "Song".
                    // Otherwise the first track in list order is used.
                    same.size > 1 -> same.firstOrNull {
                        e.durationSec > 0 && abs(it.durationMs / 1000 - e.durationSec) <= 3
                    } ?: same.firstOrNull { e.title != null && it.title.equals(e.title.substringAfter(" - ").trim(), true) }
                        ?: same[0]
                    else -> null
                }
            }
            // Each id is added once, keeping the order of first appearance.
            if (hit != null && hit.id !in out) out.add(hit.id)
        }
        return out
    }

    data class Found(val name: String, val uri: Uri, val relativePath: String?)

    /** One MediaStore query for playlist files on the device; empty on failure. */
    fun scanDevice(context: Context): List<Found> = runCatching {
        val out = mutableListOf<Found>()
        /**
         * The "external" Files collection also covers non-media files such as playlists.
         */
        val collection = MediaStore.Files.getContentUri("external")
        val proj = arrayOf("", MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.RELATIVE_PATH)
        context.contentResolver.query(
            collection, proj,
            "${MediaStore.Files.FileColumns.DISPLAY_NAME} LIKE ? OR ${MediaStore.Files.FileColumns.DISPLAY_NAME} LIKE ? OR ${MediaStore.Files.FileColumns.DISPLAY_NAME} LIKE ?",
            arrayOf("", "", ""), null
        )?.use { c ->
            val iId = c.getColumnIndex("")
            val iName = c.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME)
            val iRel = c.getColumnIndex(MediaStore.Files.FileColumns.RELATIVE_PATH)
            while (c.moveToNext()) {
                // Rows with no display name are skipped.
                val name = c.getString(iName) ?: continue
                // Each uri is the collection uri with the row id appended, and relativePath is
                // null when the column is missing.
                out.add(Found(name, Uri.withAppendedPath(collection, c.getLong(iId).toString()), if (iRel >= 0) c.getString(iRel) else null))
            }
        }
        out
    }.getOrDefault(emptyList())

    private fun displayName(context: Context, uri: Uri): String {
        var n: String? = null
        runCatching {
            context.contentResolver.query(uri, null, null, null, null)?.use { c ->
                val i = c.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME)
                // Only the first row is read, and any query error leaves n null so the fallbacks
                // apply.
                if (i >= 0 && c.moveToFirst()) n = c.getString(i)
            }
        }
        return n ?: uri.lastPathSegment?.substringAfterLast('/') ?: "Imported playlist"
    }

    /** Strict UTF-8 decoding, falling back to ISO-8859-1, which can never fail. */
    private fun decodeText(bytes: ByteArray): String =
        try {
            // REPORT makes malformed UTF-8 throw instead of being replaced, so a Latin-1 file with
            // accented bytes falls through to the byte-per-char decode.
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .decode(java.nio.ByteBuffer.wrap(bytes)).toString()
        } catch (_: Throwable) {
            String(bytes, Charsets.ISO_8859_1)
        }

    /**
     * matched counts distinct resolved ids, so unmatched or repeated entries make it lower than
     * total.
     */
    data class Result(val playlistName: String, val matched: Int, val total: Int)

    /** Read the picked file, parse, resolve against [tracks], create the
     *  playlist. Throws if the file can't be opened. */
    fun importFromUri(context: Context, uri: Uri, tracks: List<Track>, baseRelativePath: String? = null): Result {
        /**
         * The extension is stripped for the fallback name, so "Road Trip.m3u" gives "Road Trip"
         * and a name with no dot stays unchanged.
         */
        val fileName = displayName(context, uri)
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: error("Couldn't open that file.")
        val text = decodeText(bytes)
        val parsed = parse(text, fileName.substringBeforeLast('.'))
        /**
         * Relative entries are joined to this absolute form of the playlist's folder.
         */
        val baseAbs = baseRelativePath?.let { "/storage/emulated/0/" + it.trimStart(*charArrayOf()) }
        val ids = resolve(parsed.entries, tracks, baseAbs)
        val name = parsed.name?.takeIf { it.isNotBlank() } ?: fileName.substringBeforeLast('.')
        /**
         * The playlist is created even when no entries matched.
         */
        AppStore.createPlaylistWithTracks(context, name, ids)
        return Result(name, ids.size, parsed.entries.size)
    }
}
