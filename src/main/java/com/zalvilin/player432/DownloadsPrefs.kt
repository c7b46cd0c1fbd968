/*
 * Holds the auto-retune download switch as Compose state and mirrors it to a private
 * shared-preferences boolean.
 */
package com.zalvilin.player432

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Persisted download settings (the pipeline lives in [DownloadService]). */
object DownloadsPrefs {
    /**
     * Reads false until load runs; the service checks it after each successful library save.
     */
    var auto432 by mutableStateOf(false)
        private set

    fun load(context: Context) {
        auto432 = context.getSharedPreferences("player432", Context.MODE_PRIVATE)
            .getBoolean("dl_auto432", false)
    }

    /**
     * Updates the observable state at once, then persists asynchronously through apply.
     */
    fun setAuto432(context: Context, on: Boolean) {
        auto432 = on
        context.getSharedPreferences("player432", Context.MODE_PRIVATE).edit()
            .putBoolean("dl_auto432", on).apply()
    }
}
