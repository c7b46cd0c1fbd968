// Stand-in for youtubedl-android's bundled ffmpeg: this machine's ffmpeg, which yt-dlp runs itself.
package com.yausername.ffmpeg

import android.content.Context

object FFmpeg {
    @JvmStatic fun getInstance() = this

    @Synchronized fun init(context: Context) {
        val ok = runCatching { ProcessBuilder("ffmpeg", "-version").start().waitFor() == 0 }.getOrDefault(false)
        if (!ok) throw IllegalStateException("ffmpeg is not installed")
    }
}
