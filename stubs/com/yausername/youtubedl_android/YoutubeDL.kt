// Stand-in for youtubedl-android's engine (an Android-native Python that can't run on this host):
// runs the extractor that the app installed (which hands on to Debian's yt-dlp and ffmpeg).
package com.yausername.youtubedl_android

import android.content.Context
import com.yausername.youtubedl_android.mapper.VideoInfo
import org.json.JSONObject
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class YoutubeDLException(message: String) : Exception(message)

object YoutubeDL {
    class CanceledException : Exception("Process was cancelled")

    private var binary: File? = null
    private val processes = ConcurrentHashMap<String, Process>()
    private val PROGRESS = Regex("""\[download]\s+(\d+(?:\.\d+)?)%""")

    @JvmStatic fun getInstance() = this

    /**
     * Only checks that an executable yt-dlp is already in place, unlike the real init, which
     * unpacks its bundled Python and yt-dlp.
     */
    @Synchronized fun init(context: Context) {
        val bin = File(File(File(context.noBackupFilesDir, "youtubedl-android"), "yt-dlp"), "yt-dlp")
        if (!bin.canExecute()) throw YoutubeDLException("yt-dlp is not installed at $bin")
        binary = bin
    }

    fun versionName(context: Context): String? = runCatching { execute(YoutubeDLRequest(emptyList()).addOption("--version")).out.trim() }.getOrNull()

    fun getInfo(url: String): VideoInfo {
        val j = JSONObject(execute(YoutubeDLRequest(url).addOption("--dump-json").addOption("--no-playlist")).out)
        return VideoInfo(j.optString("id"), j.optString("title"), j.optString("uploader"), j.optInt("duration"),
            j.optString("thumbnail").ifBlank { null }, j.optString("webpage_url").ifBlank { null })
    }

    fun destroyProcessById(id: String): Boolean = processes.remove(id)?.let { it.destroy(); true } ?: false

    @JvmOverloads
    fun execute(request: YoutubeDLRequest, processId: String? = null, callback: ((Float, Long, String) -> Unit)? = null): YoutubeDLResponse {
        val bin = binary ?: throw YoutubeDLException("yt-dlp is not initialized")
        val command = listOf(bin.path, "--newline") + request.buildCommand()
        val start = System.currentTimeMillis()
        val process = ProcessBuilder(command).start()
        if (processId != null) processes[processId] = process
        val err = StringBuilder()
        val errReader = Thread { err.append(process.errorStream.bufferedReader().readText()) }.apply { start() }
        val out = StringBuilder()
        process.inputStream.bufferedReader().forEachLine { line ->
            out.append(line).append('\n')
            // The ETA argument is always -1 here, whereas the real library passes the ETA it
            // parses from the line.
            PROGRESS.find(line)?.let { callback?.invoke(it.groupValues[1].toFloat(), -1L, line) }
        }
        val exit = process.waitFor()
        errReader.join()
        val killed = processId != null && processes.remove(processId) == null
        if (killed) throw CanceledException()
        if (exit != 0) throw YoutubeDLException(err.toString().ifBlank { "yt-dlp exited with $exit" })
        return YoutubeDLResponse(command, exit, System.currentTimeMillis() - start, out.toString(), err.toString())
    }
}
