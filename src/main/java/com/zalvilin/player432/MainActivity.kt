/*
 * Hosts the app's single activity and its Compose UI. A link shared from another app is written
 * into NavBus, and PlayerApp reads NavBus to choose the tab, show or hide Now Playing, and place
 * dialogs over everything. PlayerApp keeps one remembered PlayerState, asks for the audio and
 * notification permissions on first composition, and wires SleepTimer and DownloadQueue callbacks
 * into that state. It also polls the media controller for position every half second. The export,
 * message and update dialogs each appear while a nullable or boolean field is set, and clearing
 * that field dismisses them.
 */
package com.zalvilin.player432

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SpatialAudioOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

/**
 * Applies a dark Material theme built from AppColors and hosts PlayerApp. Shared intents are
 * handled both when the activity is created and when an existing instance receives a new intent.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent, so NavBus already points at the Downloads tab when PlayerApp
        // first reads it.
        handleShare(intent)
        setContent {
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = AppColors.lime, background = AppColors.bg,
                    surface = AppColors.surface, onBackground = AppColors.textPrimary,
                )
            ) { PlayerApp() }
        }
    }

    /**
     * An intent delivered to the already running instance arrives here rather than in onCreate, so
     * later shares still reach NavBus.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleShare(intent)
    }

    /** A link shared from another app opens the Downloads tab, which fetches it. */
    private fun handleShare(intent: Intent?) {
        // A null intent or any action other than ACTION_SEND leaves NavBus untouched.
        if (intent?.action != Intent.ACTION_SEND) return
        val text = intent.getStringExtra(Intent.EXTRA_TEXT) ?: return
        // Only the first http or https run up to whitespace is kept; for example, a title followed
        // by a link becomes just the link. Text that has no link is passed on whole.
        NavBus.sharedUrl = Regex("https?://\\S+").find(text)?.value ?: text
        NavBus.tab = AppTab.DOWNLOADS
    }
}

/**
 * List order sets the order of the navigation bar items. Each label serves both as the visible
 * text and as the icon's content description.
 */
val TABS = listOf(
    TabDef(AppTab.LIBRARY, "Library", Icons.Filled.Home),
    TabDef(AppTab.FREQUENCIES, "Frequencies", Icons.Filled.GraphicEq),
    TabDef(AppTab.SESSIONS, "Sessions", Icons.Filled.SpatialAudioOff),
    TabDef(AppTab.DOWNLOADS, "Downloads", Icons.Filled.Download),
    TabDef(AppTab.SETTINGS, "Settings", Icons.Filled.Settings),
)

@Composable
fun PlayerApp() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps one PlayerState across recompositions, but not across configuration changes,
    // since it is not saveable state.
    val state = remember { PlayerState() }

    // From API 33 audio files need READ_MEDIA_AUDIO; older versions need READ_EXTERNAL_STORAGE.
    val audioPermission = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_AUDIO
    else Manifest.permission.READ_EXTERNAL_STORAGE
    // Seeded from the current permission check only once. After that it changes only through the
    // launcher result.
    var granted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, audioPermission) == PackageManager.PERMISSION_GRANTED
        )
    }
    // The result map lacks the audio key when only notifications were requested, so the previous
    // value is kept. For example, with audio already granted and only POST_NOTIFICATIONS
    // requested, granted stays true and the library still loads here.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        granted = result[audioPermission] ?: granted
        if (granted) state.loadLibrary(context, scope)
    }

    // Keyed on Unit, so it runs once each time PlayerApp enters composition. The callbacks below
    // are reassigned each time and capture this state and scope.
    LaunchedEffect(Unit) {
        UpdateChecker.check(context)
        state.connect(context)
        // Each sleep-timer hook routes to a different target: pausing the controller, scaling
        // music volume through VolumeBus, or stopping every tone.
        SleepTimer.onExpireMusic = { state.controller?.pause() }
        SleepTimer.musicVolumeHook = { f -> VolumeBus.musicFactor = f }
        SleepTimer.onExpireTones = { ToneController.stopAll(context) }
        // Every finished download reloads the library so new files appear.
        DownloadQueue.onItemDone = { state.loadLibrary(context, scope) }
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices never
        // request it.
        val needNotif = Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        if (!granted || needNotif) {
            // Request every missing permission in one launch
            val req = mutableListOf<String>()
            if (!granted) req.add(audioPermission)
            if (needNotif) req.add(Manifest.permission.POST_NOTIFICATIONS)
            // When this path is taken, the library load happens in the launcher callback instead
            // of directly.
            launcher.launch(req.toTypedArray())
        } else if (granted) {
            state.loadLibrary(context, scope)
        }
    }

    // Poll playback position
    LaunchedEffect(state.controller) {
        while (true) {
            state.controller?.let {
                try {
                    // Errors from the controller are swallowed so polling continues.
                    state.positionMs = it.currentPosition
                    // Non-positive durations are ignored, so the last known duration stays shown.
                    if (it.duration > 0) state.durationMs = it.duration
                } catch (_: Throwable) {}
            }
            kotlinx.coroutines.delay(500)
        }
    }

    // Back closes the Now Playing screen while it is shown.
    BackHandler(enabled = NavBus.showNowPlaying) { NavBus.showNowPlaying = false }

    Scaffold(
        bottomBar = {
            Column {
                // Hidden while the Now Playing overlay covers the screen.
                if (!NavBus.showNowPlaying) MiniPlayer(state)
                NavigationBar(containerColor = AppColors.surface) {
                    for (item in TABS) {
                        NavigationBarItem(
                            selected = NavBus.tab == item.tab,
                            onClick = { NavBus.tab = item.tab },
                            icon = { Icon(item.icon, item.label) },
                            label = { Text(item.label) },
                        )
                    }
                }
            }
        },
        containerColor = AppColors.bg,
    ) { pad ->
        Box(Modifier.fillMaxSize().padding(pad)) {
            // Sessions and Downloads are shown only when LicenseManager.hasAccess is true.
            // Otherwise a locked screen with a description takes their place.
            when (NavBus.tab) {
                // The callback lets the library screen request only the audio permission again.
                AppTab.LIBRARY -> LibraryScreen(state, granted) { launcher.launch(arrayOf(audioPermission)) }
                AppTab.FREQUENCIES -> FrequenciesScreen()
                AppTab.SESSIONS -> if (LicenseManager.hasAccess) SessionsScreen()
                    else LockedFeatureScreen("Sessions",
                        "Time-programmed binaural sessions (Deep Sleep, Drunk Haze, Focus, Lucid Dream and the custom generator) are part of Pro.")
                AppTab.DOWNLOADS -> if (LicenseManager.hasAccess) DownloadsScreen()
                    else LockedFeatureScreen("YouTube Downloads",
                        "Downloading YouTube audio as true MP3s — including whole playlists and auto-432 copies — is part of Pro.")
                AppTab.SETTINGS -> SettingsScreen(state)
            }
        }
    }

    // Now Playing overlays the whole app while shown.
    if (NavBus.showNowPlaying) {
        // Composed after the Scaffold so it draws on top. The background stops the underlying UI
        // from showing through.
        Box(Modifier.fillMaxSize().background(AppColors.bg)) {
            NowPlayingScreen(state, onClose = { NavBus.showNowPlaying = false })
        }
    }

    // Playlist picker
    AddToPlaylistDialog(state)

    // Export dialogs
    state.trackForExport?.let { t ->
        AlertDialog(
            onDismissRequest = { state.trackForExport = null },
            title = { Text("Make permanent 432 copy?") },
            text = { Text("\"${t.title}\" will be converted with the current tuning mode " +
                "(${tuningLabel(state.effectiveMode)}) and saved to Music/432 Player.") },
            confirmButton = {
                Row {
                    // trackForExport is cleared first so the choice dialog closes before the
                    // export starts.
                    TextButton(onClick = { state.trackForExport = null; state.startExport(context, scope, t, ExportFormat.M4A) }) { Text("M4A") }
                    TextButton(onClick = { state.trackForExport = null; state.startExport(context, scope, t, ExportFormat.WAV) }) { Text("WAV") }
                }
            },
            dismissButton = { TextButton(onClick = { state.trackForExport = null }) { Text("Cancel") } },
        )
    }
    // The empty dismiss handler and empty confirm button mean this dialog cannot be closed by the
    // user. It goes away only when state.exporting turns false.
    if (state.exporting) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            title = { Text("Exporting…") },
            text = {
                Column {
                    LinearProgressIndicator(
                        progress = { state.exportProgress }, modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(Modifier.height(8.dp))
                    // exportProgress is a fraction; for example, 0.456 × 100 = 45.6, truncated by
                    // toInt to 45%.
                    Text("${(state.exportProgress * 100).toInt()}%")
                }
            },
        )
    }
    // Tapping OK or dismissing clears the message, which removes the dialog.
    state.message?.let { msg ->
        AlertDialog(
            onDismissRequest = { state.message = null },
            confirmButton = { Button(onClick = { state.message = null }) { Text("OK") } },
            title = { Text("432 Player") },
            text = { Text(msg) },
        )
    }

    // In-app update prompt
    UpdateChecker.availableVersionName?.let { v ->
        val url = UpdateChecker.apkUrl
        // Shown while UpdateChecker reports a version name. The notes, when present, are appended
        // after a blank line.
        AlertDialog(
            onDismissRequest = { UpdateChecker.dismiss() },
            confirmButton = {
                Button(onClick = {
                    if (!url.isNullOrBlank()) {
                        // A blank or null URL skips opening anything, and any failure to start a
                        // viewer is swallowed. Either way the prompt is dismissed.
                        try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Throwable) {}
                    }
                    UpdateChecker.dismiss()
                }) { Text("Download") }
            },
            dismissButton = { TextButton(onClick = { UpdateChecker.dismiss() }) { Text("Later") } },
            title = { Text("Update available") },
            text = { Text("432 Player $v is ready to download.${UpdateChecker.notes?.let { "\n\n$it" } ?: ""}") },
        )
    }
}

// ─── Mini player bar ──────────────────────────────────────────────────────────

@Composable
private fun MiniPlayer(state: PlayerState) {
    // With no track and no media ID, only the tone strip is drawn and the function returns. With a
    // media ID but no matching track, track is null and the labels rely on currentTitle and
    // currentArtist.
    val track = state.currentTrack ?: if (state.currentMediaId == null) {
        ToneStrip(); return
    } else null
    Column {
        ToneStrip()
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(AppColors.surface)
                .clickable { NavBus.showNowPlaying = true }
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            AlbumArt(track, Modifier.size(44.dp))
            Spacer(Modifier.size(10.dp))
            Column(Modifier.weight(1f)) {
                // Prefers the title reported for the current item, falls back to the track's
                // title, and otherwise shows an empty string.
                Text(state.currentTitle.ifBlank { track?.title.orEmpty() },
                    fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(state.currentArtist.ifBlank { track?.artist.orEmpty() }, color = AppColors.textDim,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
            }
            IconButton(onClick = { state.togglePlay() }) {
                Icon(if (state.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    if (state.isPlaying) "Pause" else "Play")
            }
            IconButton(onClick = { state.next() }) { Icon(Icons.Filled.SkipNext, "Next") }
        }
    }
}

/** Compact strip shown above the mini player whenever the tone engine has audio. */
@Composable
private fun ToneStrip() {
    val context = LocalContext.current
    // Nothing is drawn while the tone engine has no audio.
    if (!ToneController.hasAudio) return
    val cfg = ToneController.activeConfig
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF0D1512))
            .clickable {
                // A config with a positive duration is treated as a timed session and opens
                // Sessions. An untimed or missing config opens Frequencies.
                NavBus.tab = if ((cfg?.durationSec ?: 0L) > 0L) AppTab.SESSIONS else AppTab.FREQUENCIES
            }
            .padding(horizontal = 12.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Filled.GraphicEq, null, Modifier.size(16.dp), tint = AppColors.lime)
        Spacer(Modifier.size(8.dp))
        // With no active config, the strip labels the ambience by name.
        Text(
            cfg?.title ?: "Ambience · ${ToneController.ambienceName}",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1, overflow = TextOverflow.Ellipsis
        )
        if (cfg != null && cfg.durationSec > 0) {
            // Remaining seconds are clamped at zero. For example, durationSec 1800 and elapsedSec
            // 1795 give 5, shown as formatTime(5000).
            val rem = (cfg.durationSec - ToneController.elapsedSec).coerceAtLeast(0L)
            Text(formatTime(rem * 1000), color = AppColors.textDim, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.size(4.dp))
        }
        IconButton(onClick = { ToneController.togglePause(context) }, modifier = Modifier.size(40.dp)) {
            // The icon shows the action a tap will take: Play while paused, Pause while running.
            Icon(if (ToneController.isPaused) Icons.Filled.PlayArrow else Icons.Filled.Pause, "Pause tone")
        }
    }
}
