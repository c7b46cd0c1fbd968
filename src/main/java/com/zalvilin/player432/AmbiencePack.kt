package com.zalvilin.player432

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Download manager for the ambience pack.
 *
 * The five loops are served from a public storage bucket. They total ~23 MB, so
 * the app downloads them lazily the first time it needs ambience and caches them
 * in filesDir, after which they play offline.
 *
 * Until a file is fully downloaded, [AmbiencePlayer] falls back to the bundled
 * asset loops (assets/ambience/<id>.ogg).
 *
 * Integrity: each file is verified against a known byte length before it is
 * promoted to its final name; a truncated/failed download is discarded.
 */
object AmbiencePack {

    // The system property points the download at another server (a test machine's).
    private val BASE: String get() = System.getProperty("player432.ambience_url", "https://ambience-storage.example/storage/v1/object/public/player432/ambience/")

    /** id → exact byte size of the hosted file (must match what was uploaded). */
    val FILES: Map<String, Long> = mapOf(
        "ocean" to 4968587L,
        "rain" to 5059163L,
        "forest" to 3269988L,
        "fire" to 4558263L,
        "night" to 5056059L,
    )

    @Volatile private var running = false

    fun dir(context: Context) = File(context.filesDir, "ambience-real")

    /** Local file for [id] only if present and size-valid, else null (→ asset fallback). */
    fun localFile(context: Context, id: String): File? {
        val expected = FILES[id] ?: return null
        val f = File(dir(context), "$id.ogg")
        return if (f.isFile && f.length() == expected) f else null
    }

    /** True once every ambience file is downloaded and valid. */
    fun isComplete(context: Context): Boolean = FILES.keys.all { localFile(context, it) != null }

    /**
     * Download any missing/invalid ambience files in a background thread. Calls made
     * while a download run is in progress are ignored.
     */
    fun ensureAsync(context: Context) {
        // A call made while the flag is set returns without starting a run, so at most one
        // download thread is normally active.
        if (running) return
        running = true
        // Keep only the application context so the background thread does not hold a shorter-lived
        // context.
        val appCtx = context.applicationContext
        Thread {
            try {
                val d = dir(appCtx).apply { if (!exists()) mkdirs() }
                for ((id, size) in FILES) {
                    // Files that are already valid are skipped, so a later run fetches only files
                    // that are missing or have the wrong size.
                    if (localFile(appCtx, id) != null) continue   // already good
                    // Write to a ".part" name so localFile never sees a partly written download.
                    val tmp = File(d, "$id.ogg.part")
                    try {
                        val conn = (URL(BASE + id + ".ogg").openConnection() as HttpURLConnection).apply {
                            connectTimeout = 20_000; readTimeout = 60_000
                        }
                        try {
                            conn.inputStream.use { input ->
                                FileOutputStream(tmp).use { input.copyTo(it, 65536) }
                            }
                        } finally { conn.disconnect() }
                        // Promote only on an exact byte match. For "rain", 5059163 bytes is
                        // accepted, and 5059162 is deleted and retried on the next run.
                        if (tmp.length() == size) {
                            val dest = File(d, "$id.ogg")
                            // renameTo can fail, for example when dest already exists on some
                            // filesystems. The copy overwrites dest and then removes the temp
                            // file.
                            if (!tmp.renameTo(dest)) { // rename failed: copy instead
                                tmp.copyTo(dest, overwrite = true); tmp.delete()
                            }
                            Log.i("AmbiencePack", "downloaded $id (${size} B)")
                        } else {
                            Log.w("AmbiencePack", "$id size mismatch: ${tmp.length()} != $size")
                            tmp.delete()
                        }
                    } catch (e: Exception) {
                        // Each file's failure is caught here, so the remaining ids are still
                        // attempted.
                        Log.w("AmbiencePack", "download of $id failed: ${e.message}")
                        runCatching { tmp.delete() }
                    }
                }
            } finally {
                // Cleared even if the loop throws, so a later ensureAsync call can start a new
                // run.
                running = false
            }
        }.start()
    }
}
