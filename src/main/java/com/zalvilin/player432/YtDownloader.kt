package com.zalvilin.player432

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.yausername.ffmpeg.FFmpeg
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLRequest
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Wraps yt-dlp (via youtubedl-android) to search YouTube, grab info, and download
 * the audio from a given URL. The engine is initialized once, installing the
 * yt-dlp binary bundled with the app before the library starts.
 */
object YtDownloader {
    enum class InitState { NOT_STARTED, WORKING, READY, ERROR }

    var initState by mutableStateOf(InitState.NOT_STARTED)
    var statusText by mutableStateOf("Downloader not started yet")
    var updating by mutableStateOf(false)

    /**
     * Volatile because this is written on an IO thread and read from whichever thread calls the
     * download functions.
     */
    @Volatile private var initialized = false
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so a later initAsync can
     * still run in it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // The extractor is pinned: each build ships a matching yt-dlp binary as an
    // APK asset ("ytdlp"), and ensurePinnedExtractor() installs it over whatever
    // is on disk on every start, so the extractor never updates on its own.

    const val PINNED_YTDLP = "2024.10.22"

    // Most entries a pasted playlist link expands to.
    const val PLAYLIST_CAP = 50

    /**
     * (Re)install the bundled yt-dlp if the on-disk extractor isn't exactly the
     * shipped binary, so the extractor only ever moves when the app does. The
     * installed build is identified by byte-comparing the yt-dlp file itself.
     */
    @Throws(IOException::class)
    internal fun ensurePinnedExtractor(appCtx: Context) {
        val pkgDir = File(File(appCtx.noBackupFilesDir, "youtubedl-android"), "yt-dlp")
        val ytdlp = File(pkgDir, "yt-dlp")
        val bundled = appCtx.assets.open("ytdlp").use { it.readBytes() }
        val installed = if (ytdlp.isFile) runCatching { ytdlp.readBytes() }.getOrNull() else null
        // Equal bytes mean the pin is already on disk, so the file is not rewritten. A missing or
        // unreadable file leaves installed null and forces a reinstall.
        if (installed != null && installed.contentEquals(bundled)) return // already the pin
        pkgDir.mkdirs()
        ytdlp.writeBytes(bundled)
        // ownerOnly=false sets the execute bit for every user, not just the owner.
        ytdlp.setExecutable(true, false)
        Log.i("YtDownloader", "Installed pinned yt-dlp $PINNED_YTDLP over existing extractor (was ${installed?.size ?: 0} bytes)")
    }

    // Player clients tried in order for downloads; the chain falls through on
    // hard refusal.
    private val CLIENT_CHAIN = listOf("tv", "android_vr", "web_safari", "android")

    private fun versionName(context: Context): String =
        runCatching { YoutubeDL.getInstance().versionName(context) }.getOrNull() ?: PINNED_YTDLP

    fun initAsync(context: Context) {
        // Only NOT_STARTED and ERROR get past this check, so calling initAsync again after a
        // failure retries setup, while a running or finished setup is never started twice.
        if (initState == InitState.WORKING || initState == InitState.READY) return
        val appCtx = context.applicationContext
        initState = InitState.WORKING
        statusText = "Setting up the downloader (extracting yt-dlp + ffmpeg)…"
        scope.launch {
            try {
                // The pinned binary must be in place before YoutubeDL.init, so the library starts
                // against the shipped extractor and not whatever was on disk.
                ensurePinnedExtractor(appCtx)
                YoutubeDL.getInstance().init(appCtx)
                FFmpeg.getInstance().init(appCtx)
                // This flag is set only after both engines initialised. search, expandUrl,
                // fetchInfo and download check it and throw until then, so a failed init leaves
                // them all refusing.
                initialized = true
                appCtx.getSharedPreferences("player432", Context.MODE_PRIVATE)
                    .edit().putBoolean("ytdl_updated_once", true).apply()
                statusText = "Ready · yt-dlp $PINNED_YTDLP (pinned)"
                initState = InitState.READY
            } catch (e: Exception) {
                Log.e("YtDownloader", "init failed", e)
                initState = InitState.ERROR
                statusText = "Downloader setup hit a snag — restart the app to try again."
            }
        }
    }

    /** Manual extractor update. The extractor is pinned, so this only refreshes
     *  the status line and returns a message explaining the pin. */
    suspend fun update(context: Context): String = withContext(Dispatchers.IO) {
        statusText = "Ready · yt-dlp $PINNED_YTDLP (pinned)"
        "yt-dlp is pinned at $PINNED_YTDLP — extractor updates now ship with 432 Player app updates, so it can never break itself again."
    }

    enum class ErrorKind { REFUSED, UNAVAILABLE, AGE_GATE, RATE_LIMITED, NETWORK, ENGINE, OTHER }

    /** Typed download failure so callers can give accurate, actionable copy
     *  without re-parsing raw yt-dlp output. */
    class DownloadException(val kind: ErrorKind, message: String) : Exception(message)

    /** Classify a yt-dlp error message into recoverable buckets. */
    fun classifyError(message: String?): ErrorKind {
        val m = message.orEmpty().lowercase()
        /**
         * The first match wins, so order matters. A "sign in to confirm your age" message lands in
         * AGE_GATE before REFUSED's "sign in to confirm" can catch it, and the broad "timed out"
         * is checked before the REFUSED cases. A null or unmatched message gives OTHER.
         */
        return when {
            m.contains("confirm your age") || m.contains("age-restricted") ||
                m.contains("inappropriate for some users") ||
                (m.contains("age") && m.contains("sign in")) -> ErrorKind.AGE_GATE
            m.contains("private video") || m.contains("video unavailable") ||
                m.contains("members-only") || m.contains("no longer available") ||
                m.contains("has been removed") ||
                m.contains("account associated with this video") -> ErrorKind.UNAVAILABLE
            m.contains("http error 429") || m.contains("too many requests") -> ErrorKind.RATE_LIMITED
            m.contains("unable to resolve host") || m.contains("no address associated") ||
                m.contains("failed to connect") || m.contains("connection timed out") ||
                m.contains("unknownhost") || m.contains("network is unreachable") ||
                m.contains("no route to host") || m.contains("timed out") -> ErrorKind.NETWORK
            m.contains("unsupported version of python") || m.contains("importerror") -> ErrorKind.ENGINE
            m.contains("sign in to confirm") || m.contains("not a bot") ||
                m.contains("http error 403") || m.contains("precondition check failed") ||
                m.contains("login_required") || m.contains("requested format is not available") ||
                m.contains("no video formats") || m.contains("failed to extract any player response") -> ErrorKind.REFUSED
            else -> ErrorKind.OTHER
        }
    }

    private fun messageFor(kind: ErrorKind, fallback: String): String = when (kind) {
        ErrorKind.REFUSED -> "YouTube blocked this one — try again in a bit or try another video."
        ErrorKind.UNAVAILABLE -> "That video is unavailable (private, members-only or removed)."
        ErrorKind.AGE_GATE -> "That video needs an age sign-in, which downloads can't do."
        ErrorKind.RATE_LIMITED -> "YouTube is rate-limiting right now — wait a few minutes and retry."
        ErrorKind.NETWORK -> "Couldn't reach YouTube — check your connection and try again."
        ErrorKind.ENGINE -> "The downloader's engine is out of date — update 432 Player in Settings and try again."
        ErrorKind.OTHER -> fallback
    }

    /** Turn any download/metadata exception into one friendly, specific sentence. */
    fun humanMessage(e: Throwable, fallback: String): String {
        Log.e("YtDownloader", "operation failed", e)
        val msg = e.message.orEmpty()
        // download throws this as a plain IllegalStateException, not a DownloadException, and
        // classifyError would only map it to OTHER. So it is matched by text first.
        if (msg.contains("no MP3 was produced")) {
            return "The download finished but the MP3 conversion failed — try another video."
        }
        if (e is DownloadException) return messageFor(e.kind, fallback)
        return messageFor(classifyError(e.message), fallback)
    }

    internal fun parseEntry(e: JSONObject): YtResult? {
        // A blank id returns null, and both list builders skip that entry.
        val id = e.optString("id").ifBlank { return null }
        val thumbs = e.optJSONArray("thumbnails")
        val thumb = when {
            thumbs != null && thumbs.length() > 0 ->
                thumbs.getJSONObject(thumbs.length() - 1).optString("url").takeIf { it.isNotBlank() }
            else -> e.optString("thumbnail").takeIf { it.isNotBlank() }
        }
        return YtResult(
            id = id,
            title = e.optString("title").ifBlank { "Untitled" },
            uploader = e.optString("uploader").ifBlank { e.optString("channel", "") },
            durationSec = e.optInt("duration", 0),
            thumbnail = thumb,
            url = e.optString("webpage_url").takeIf { it.isNotBlank() }
                ?: e.optString("url").takeIf { it.startsWith("http") }
                ?: "https://www.youtube.com/watch?v=$id"
        )
    }

    suspend fun search(query: String, count: Int = 12): List<YtResult> =
        withContext(Dispatchers.IO) {
            check(initialized) { "Downloader still initializing — try again in a few seconds" }
            // With count 12 and query "lofi" the request URL is "ytsearch12:lofi". --flat-playlist
            // lists the results without resolving each video.
            val request = YoutubeDLRequest("ytsearch$count:$query").apply {
                addOption("--flat-playlist")
                addOption("--dump-single-json")
            }
            val response = YoutubeDL.getInstance().execute(request)
            // No "entries" array yields an empty list rather than an error.
            val arr = JSONObject(response.out).optJSONArray("entries") ?: return@withContext emptyList()
            buildList {
                for (i in 0 until arr.length()) {
                    arr.optJSONObject(i)?.let { parseEntry(it) }?.let { add(it) }
                }
            }
        }

    /** Resolve a pasted link into its entries: a single video yields one entry,
     *  a playlist is expanded flat, capped at [PLAYLIST_CAP] entries. */
    suspend fun expandUrl(url: String): ExpandResult = withContext(Dispatchers.IO) {
        check(initialized) { "Downloader still initializing — try again in a few seconds" }
        val request = YoutubeDLRequest(url).apply {
            addOption("--flat-playlist")
            addOption("--dump-single-json")
        }
        val response = YoutubeDL.getInstance().execute(request)
        val root = JSONObject(response.out)
        val arr = root.optJSONArray("entries")
        if (arr == null) {
            // A single video (not a playlist).
            val single = parseEntry(root)
                ?: throw IllegalStateException("Couldn't read that link")
            return@withContext ExpandResult(listOf(single), isPlaylist = false, totalAvailable = 1, truncated = false)
        }
        val total = arr.length()
        var capped = false
        val items = buildList {
            for (i in 0 until total) {
                // The check runs before each add, so at most PLAYLIST_CAP entries are kept.
                if (size >= PLAYLIST_CAP) { capped = true; break }
                arr.optJSONObject(i)?.let { parseEntry(it) }?.let { add(it) }
            }
        }
        // total counts every raw entry, including ones parseEntry skipped. For example, 80 entries
        // give 50 items, total 80 and capped true; entries skipped under the cap cut nothing off.
        ExpandResult(items, isPlaylist = true, totalAvailable = total, truncated = capped)
    }

    /**
     * Fetch full single-video metadata (real duration + canonical watch URL)
     * via yt-dlp's getInfo().
     */
    suspend fun fetchInfo(url: String): YtResult = withContext(Dispatchers.IO) {
        check(initialized) { "Downloader still initializing — try again in a few seconds" }
        val info = YoutubeDL.getInstance().getInfo(url)
        YtResult(
            id = info.id ?: "",
            title = info.title ?: "Untitled",
            uploader = info.uploader ?: "",
            durationSec = info.duration,
            thumbnail = info.thumbnail,
            url = info.webpageUrl ?: url
        )
    }

    /**
     * Download `item` as an MP3 into the app-private external music dir under ytdl/.
     * Returns the produced file. Progress 0.0–1.0 is reported via [onProgress].
     *
     * Runs client by client ([CLIENT_CHAIN]). For each client the first try embeds
     * the thumbnail; if that fails on a thumbnail/postprocess step, the client is
     * retried ONCE without it. Throws a typed DownloadException if the chain fails.
     */
    fun download(item: DownloadItem, onProgress: (Float) -> Unit): File {
        check(initialized) { "Downloader not initialized" }
        val dir = File(
            DownloadService.appContext.getExternalFilesDir(Environment.DIRECTORY_MUSIC),
            "ytdl/${item.id}"
        ).apply { mkdirs() }

        // Only REFUSED and UNAVAILABLE move on to the next client; any other kind
        // ends the chain at once. If some client refused, the final error is
        // REFUSED, otherwise the kind of the last failure.
        var hardRefused = false
        var lastOtherKind = ErrorKind.OTHER
        var lastMessage = ""

        for (client in CLIENT_CHAIN) {
            // Each client starts from an empty dir, so producedMp3 can't return a stale file from
            // an earlier client.
            dir.listFiles()?.forEach { it.delete() } // scrub partial/thumbnail files before each try
            val err: Exception = try {
                try {
                    attempt(item, dir, onProgress, client, embedThumb = true)
                } catch (first: Exception) {
                    // Art embedding can fail on its own — one retry without it so
                    // a cosmetic step never costs the whole download.
                    val firstMessage = first.message.orEmpty().lowercase()
                    // Only failures whose message mentions a thumbnail or postprocess step get the
                    // art-less retry. Anything else, like a failure of the retry itself, reaches
                    // the outer catch.
                    if (!firstMessage.contains("thumbnail") && !firstMessage.contains("postprocess")) throw first
                    dir.listFiles()?.forEach { it.delete() }
                    attempt(item, dir, onProgress, client, embedThumb = false)
                }
                // Progress is forced to 1 only on success, since the callback may stop short of
                // 100.
                onProgress(1f)
                return producedMp3(dir)
                    ?: throw IllegalStateException("Download finished but no MP3 was produced")
            } catch (e: Exception) {
                e
            }

            lastMessage = err.message.orEmpty()
            // This rethrows untyped on purpose, and humanMessage recognises it by its text.
            if (lastMessage.contains("no MP3 was produced")) throw err // conversion failure, not client-specific
            val kind = classifyError(lastMessage)
            // Other kinds throw just below, so by the end of the loop this can only be REFUSED or
            // UNAVAILABLE.
            lastOtherKind = kind
            Log.w("YtDownloader", "download via client=$client failed (kind=$kind): ${lastMessage.take(200)}")
            when (kind) {
                ErrorKind.REFUSED -> hardRefused = true
                ErrorKind.UNAVAILABLE -> { /* try next client */ }
                else -> throw DownloadException(kind, lastMessage)
            }
        }
        // For example, tv REFUSED then the rest UNAVAILABLE ends as REFUSED. All UNAVAILABLE ends
        // as UNAVAILABLE.
        val finalKind = if (hardRefused) ErrorKind.REFUSED else lastOtherKind
        throw DownloadException(
            finalKind,
            "All player clients failed for ${item.url}: $lastMessage"
        )
    }

    private fun buildRequest(item: DownloadItem, dir: File, client: String, embedThumb: Boolean): YoutubeDLRequest =
        YoutubeDLRequest(item.url).apply {
            // A watch link that also carries a playlist parameter downloads just that video.
            addOption("--no-playlist")
            addOption("--extractor-args", "youtube:player_client=$client")
            // This falls back to the best combined format when no audio-only stream exists, and -x
            // then extracts the audio.
            addOption("-f", "bestaudio/best")
            addOption("-x")
            addOption("--audio-format", "mp3")
            addOption("--audio-quality", "192K")
            // The art-less retry leaves --embed-thumbnail out.
            if (embedThumb) addOption("--embed-thumbnail")
            addOption("--add-metadata")
            // Files are named by video id inside the per-item dir. After conversion the file ends
            // in .mp3, which producedMp3 looks for.
            addOption("-o", File(dir, "%(id)s.%(ext)s").absolutePath)
        }

    private fun attempt(
        item: DownloadItem, dir: File, onProgress: (Float) -> Unit,
        client: String, embedThumb: Boolean
    ) {
        // item.id is passed as the process id for this run.
        YoutubeDL.getInstance().execute(buildRequest(item, dir, client, embedThumb), item.id) { progress, _, _ ->
            if (progress >= 0) onProgress((progress / 100f).coerceIn(0f, 1f))
        }
    }

    private fun producedMp3(dir: File): File? = dir.listFiles()?.firstOrNull {
        it.extension.equals("mp3", true)
    }

    /**
     * Push a finished MP3 into the public Music/ library via MediaStore, tagging
     * it with title/artist + an audio MIME type so the media scanner indexes it.
     * Returns the public content URI, or null if the entry couldn't be created
     * or opened.
     */
    @Throws(IOException::class)
    fun saveToMusicLibrary(
        context: Context,
        file: File,
        title: String,
        artist: String
    ): Uri? {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Audio.Media.DISPLAY_NAME, file.name)
            put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg")
            put(MediaStore.Audio.Media.TITLE, title)
            // A blank artist is stored as "YouTube".
            put(MediaStore.Audio.Media.ARTIST, artist.ifBlank { "YouTube" })
            put(MediaStore.Audio.Media.RELATIVE_PATH, "Music/432 Player Downloads")
            // IS_PENDING=1 keeps other apps from seeing the entry while bytes are still being
            // copied. It is cleared to 0 only after the copy finishes.
            put(MediaStore.Audio.Media.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values) ?: return null
        // A failed copy deletes the pending entry, so no hidden broken record stays behind.
        try {
            resolver.openOutputStream(uri)?.use { out ->
                file.inputStream().use { it.copyTo(out) }
            } ?: run { resolver.delete(uri, null, null); return null }
        } catch (e: IOException) {
            resolver.delete(uri, null, null)
            throw e
        }
        // Only IS_PENDING is sent in the update, so the other columns set at insert stay as they
        // are.
        values.clear()
        values.put(MediaStore.Audio.Media.IS_PENDING, 0)
        resolver.update(uri, values, null, null)
        return uri
    }
}
