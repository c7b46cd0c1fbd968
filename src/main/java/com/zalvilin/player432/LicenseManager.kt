package com.zalvilin.player432

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Trial + per-device license activation.
 *
 *   • TRIAL  — first launch starts a 7-day trial clock; everything free.
 *   • PRO    — an activated license token + a server check at most once a week.
 *   • FREE   — trial expired with no activation → no access.
 *
 * Once a device has a valid token it stays activated. Without a successful check
 * for 2 weeks it falls back to FREE. Dev codes are never re-checked.
 */
object LicenseManager {
    // The system property points the client at another server (a test machine's).
    private val BASE_URL: String get() = System.getProperty("player432.license_url", "https://license.example")
    private const val DAY_MS = 86_400_000L
    private const val TRIAL_DAYS = 7
    private const val CHECK_INTERVAL_MS = 7L * DAY_MS        // recheck a valid token weekly
    private const val GRACE_MS = 14L * DAY_MS                 // offline grace w/o a good check

    var status by mutableStateOf(LicenseStatus.TRIAL)
    var kind: String? by mutableStateOf(null)
    var plan: String? by mutableStateOf(null)
    var trialDaysLeft by mutableStateOf(TRIAL_DAYS)

    val hasAccess: Boolean get() = status != LicenseStatus.FREE

    /** The stored licence token ("" when none) and when it was last checked (0 = never). */
    val token: String get() = if (::prefs.isInitialized) prefs.getString("token", null).orEmpty() else ""
    val lastCheckedAt: Long get() = if (::prefs.isInitialized) prefs.getLong("last_check_attempt", 0L) else 0L

    private lateinit var prefs: SharedPreferences
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    lateinit var deviceId: String
        private set

    fun init(context: Context) {
        // Repeat calls are no-ops, so the trial clock and device id are read only once per
        // process.
        if (::deviceId.isInitialized) return
        prefs = context.getSharedPreferences("player432_license", Context.MODE_PRIVATE)
        // The id is generated and stored only when none exists, so the same device_id is sent on
        // every later launch.
        deviceId = prefs.getString("device_id", null) ?: UUID.randomUUID().toString()
            .also { prefs.edit().putString("device_id", it).apply() }
        // The trial start is written only on the very first init and never reset, so reinstalling
        // state from prefs keeps the original clock.
        if (!prefs.contains("trial_start")) {
            prefs.edit().putLong("trial_start", System.currentTimeMillis()).apply()
        }
        recompute()
        maybeRecheck()
    }

    /** Recompute observable state from local prefs (instant, no network). */
    fun recompute() {
        // Before init there are no prefs, so the observable state keeps its defaults.
        if (!::prefs.isInitialized) return
        val now = System.currentTimeMillis()
        val token = prefs.getString("token", null)
        if (token != null) {
            kind = prefs.getString("kind", null)
            plan = prefs.getString("plan", null)
            // Dev codes skip the staleness test and stay PRO with no server check.
            if (kind == "dev") { status = LicenseStatus.PRO; return }
            // A token with no recorded good check counts from 0, so it reads as stale.
            val stale = now - prefs.getLong("last_ok_check", 0L) > GRACE_MS
            status = if (stale) LicenseStatus.FREE else LicenseStatus.PRO
            return
        }
        kind = null; plan = null
        val start = prefs.getLong("trial_start", now)
        // Whole elapsed days are floored: 2.5 days after start gives 7 - 2 = 5 left; from day 7 on
        // it is 0 and the status becomes FREE.
        trialDaysLeft = (TRIAL_DAYS - ((now - start) / DAY_MS).toInt()).coerceAtLeast(0)
        status = if (trialDaysLeft > 0) LicenseStatus.TRIAL else LicenseStatus.FREE
    }

    /** Normalize a pasted/typed code into dashed P432-… form (tolerates en-dash etc). */
    fun normalizeCode(raw: String): String {
        val s = raw.replace('–', '-').replace('—', '-').replace('−', '-').uppercase()
        // Spaces and other symbols are dropped and outer dashes trimmed; inner dashes are kept.
        val cleaned = s.filter { it in 'A'..'Z' || it in '0'..'9' || it == '-' }.trim('-')
        val flat = cleaned.replace("-", "")
        // "p432 abcd–efgh ijkl" flattens to 16 chars and becomes "P432-ABCD-EFGH-IJKL"; any other
        // shape is returned as cleaned.
        return if (flat.length == 16 && flat.startsWith("P432"))
            "P432-${flat.substring(4, 8)}-${flat.substring(8, 12)}-${flat.substring(12, 16)}"
        else cleaned
    }

    /** Activate a code on this device. Returns a human result message. */
    suspend fun activate(rawCode: String): String = withContext(Dispatchers.IO) {
        val code = normalizeCode(rawCode)
        if (code.isBlank()) return@withContext "Enter a license code first."
        try {
            val (http, body) = post("/license/activate",
                JSONObject().put("code", code).put("device_id", deviceId))
            if (body.optBoolean("ok")) {
                // Setting the attempt time too stops the background recheck from firing right
                // after activation.
                prefs.edit()
                    .putString("token", body.getString("token"))
                    .putString("kind", body.optString("kind"))
                    .putString("plan", body.optString("plan"))
                    .putLong("last_ok_check", System.currentTimeMillis())
                    .putLong("last_check_attempt", System.currentTimeMillis())
                    .apply()
                recompute()
                "Activated — welcome to Pro (${body.optString("plan")} · ${body.optString("kind")} code). This device stays activated."
            } else {
                body.optString("error").ifBlank { "Activation failed (HTTP $http)." }
            }
        } catch (e: Exception) {
            Log.e("License", "activate transport failure", e)
            "Couldn't reach the license server — check your connection and try again."
        }
    }

    /** Background weekly re-check of a valid token (no-op for dev/missing tokens). */
    private fun maybeRecheck() {
        val token = prefs.getString("token", null) ?: return
        if (prefs.getString("kind", null) == "dev") return
        val now = System.currentTimeMillis()
        // Throttled on the last attempt, not the last success, so a failing server is retried at
        // most weekly.
        if (now - prefs.getLong("last_check_attempt", 0L) < CHECK_INTERVAL_MS) return
        scope.launch { checkNow(token) }
    }

    /** User-triggered check. Returns a human result message. */
    suspend fun checkNow(): String = withContext(Dispatchers.IO) {
        val token = prefs.getString("token", null) ?: return@withContext "No license on this device."
        checkNow(token)
    }

    private suspend fun checkNow(token: String): String = withContext(Dispatchers.IO) {
        // Recorded before the request so a failed or crashed check still counts as an attempt.
        prefs.edit().putLong("last_check_attempt", System.currentTimeMillis()).apply()
        try {
            val (_, body) = post("/license/check", JSONObject().put("token", token))
            if (body.optBoolean("ok")) {
                prefs.edit().putLong("last_ok_check", System.currentTimeMillis()).apply()
                recompute(); "License check OK — Pro is active."
            } else {
                // Any reply without ok=true, including an unreadable one, clears the stored
                // license.
                prefs.edit().remove("token").remove("kind").remove("plan").apply()
                recompute(); "That license is no longer valid on this device."
            }
        } catch (e: Exception) {
            // Transport failures keep the token; status then depends on the 14-day grace.
            recompute(); "Couldn't reach the license server — offline grace applies."
        }
    }

    // Tiny HttpURLConnection POST; unreadable or non-JSON replies become an empty object.
    private fun post(path: String, body: JSONObject): Pair<Int, JSONObject> {
        val conn = (URL(BASE_URL + path).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            setRequestProperty("Content-Type", "application/json")
            connectTimeout = 15000; readTimeout = 15000; doOutput = true
        }
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
        val code = conn.responseCode
        val text = runCatching {
            // errorStream can be null, which yields "{}".
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            stream?.readBytes()?.toString(Charsets.UTF_8) ?: "{}"
        }.getOrDefault("{}")
        return code to runCatching { JSONObject(text) }.getOrDefault(JSONObject())
    }
}
