/*
 * Checks a remote JSON manifest for a newer build and exposes its name, download link and notes as
 * Compose state for the UI; check runs on the IO dispatcher behind a preferences timestamp, and
 * dismiss clears the state.
 */
package com.zalvilin.player432

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import kotlin.io.readBytes

object UpdateChecker {
    /**
     * This is a getter, so a system property set at runtime overrides the default manifest address
     * on the next check.
     */
    private val VERSION_URL: String get() = System.getProperty("player432.update_url", "https://updates.example/432/version.json")
    /**
     * Twelve hours: 12 × 60 × 60 × 1000 = 43,200,000 ms.
     */
    private const val CHECK_EVERY_MS = 12L * 60 * 60 * 1000

    var availableVersionName by mutableStateOf<String?>(null)
    var apkUrl by mutableStateOf<String?>(null)
    var notes by mutableStateOf<String?>(null)

    // Fetches the version manifest at most once per CHECK_EVERY_MS; failures are ignored.
    suspend fun check(context: Context): Unit = withContext(Dispatchers.IO) {
        val p = context.getSharedPreferences("player432_license", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        if (now - p.getLong("last_update_check", 0L) < CHECK_EVERY_MS) return@withContext
        // The time is saved before the request, so a failed or slow fetch still waits the full
        // interval before retrying.
        p.edit().putLong("last_update_check", now).apply()
        runCatching {
            val conn = (URL(VERSION_URL).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000; readTimeout = 10_000
            }
            val json = JSONObject(String(conn.inputStream.use { it.readBytes() }))
            val latest = json.getInt("versionCode")
            val current = context.packageManager
                .getPackageInfo(context.packageName, 0).longVersionCode
            // Only a strictly higher code fills the state; an equal or lower one leaves any
            // earlier values untouched.
            if (latest > current) {
                availableVersionName = json.optString("versionName")
                apkUrl = json.optString("apkUrl")
                notes = json.optString("notes")
            }
        }
    }

    fun dismiss() {
        availableVersionName = null; apkUrl = null; notes = null
    }
}
