/*
 * Builds the full-screen player view in Compose: a circular seek ring around the album art (or a
 * lyrics panel in its place), transport and track-action buttons, crossfade and sleep-timer
 * controls, a 432 Hz retune card, a layer-mode card and EQ and queue dialogs. NowPlayingScreen
 * reads what it shows from PlayerState and from shared objects such as SleepTimer, VolumeBus,
 * ToneController, AppStore and LicenseManager. Each user action goes straight back to them as a
 * call. Its own remembered state covers only which panels are open, the loaded lyrics and the
 * fraction of a drag in progress. SleepTimerRow is a self-contained status line with a picker
 * dialog that reads and drives SleepTimer directly.
 */
package com.zalvilin.player432

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.Equalizer
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Lyrics
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlaylistAdd
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import coil.compose.AsyncImage
import kotlin.math.atan2
import kotlin.math.roundToInt

/**
 * Shows whether SleepTimer is running and how long is left, with Set to open a minute picker and
 * Cancel while it runs. It holds only the dialog's open flag and reads everything else from
 * SleepTimer on each recomposition.
 */
@Composable
fun SleepTimerRow() {
    var show by remember { mutableStateOf(false) }
    Row(modifier = Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Icon(Icons.Filled.Timer, contentDescription = null, tint = AppColors.textDim, modifier = Modifier.size(18.dp))
        Spacer(Modifier.size(6.dp))
        // remainingSec is multiplied by 1000 because formatTime is given milliseconds elsewhere on
        // this screen (durationMs, shownPos); for example, 125 s left is passed as 125000.
        Text(if (SleepTimer.active) "Sleep timer: ${formatTime(SleepTimer.remainingSec * 1000)} left" else "Sleep timer off",
            color = AppColors.textDim, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.size(8.dp))
        TextButton(onClick = { show = true }) { Text("Set") }
        // Cancel appears only while a timer runs, so the row never offers to cancel a timer that
        // isn't set.
        if (SleepTimer.active) TextButton(onClick = { SleepTimer.cancel() }) { Text("Cancel") }
    }
    if (show) {
        // The dialog's confirm button is Off, which cancels any running timer. Close and tapping
        // outside only dismiss it, through onDismissRequest.
        AlertDialog(
            onDismissRequest = { show = false },
            title = { Text("Sleep timer") },
            text = {
                Column {
                    Text("Fades out over the last 30 seconds. Applies to music, frequencies and sessions.",
                        color = AppColors.textDim, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(10.dp))
                    // chunked(4) splits the seven presets into one row of four and one of three:
                    // 5, 10, 15, 30, then 45, 60, 90.
                    listOf(5, 10, 15, 30, 45, 60, 90).chunked(4).forEach { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier) {
                            // A chip is marked selected only when the running timer's totalSec
                            // equals that preset in seconds; for example, the 30 min chip matches
                            // 1800. Tapping a chip starts the timer and closes the dialog in one
                            // step.
                            row.forEach { m ->
                                FilterChip(selected = SleepTimer.active && SleepTimer.totalSec == (m * 60L),
                                    onClick = { SleepTimer.start(m); show = false }, label = { Text("$m min") })
                            }
                        }
                        Spacer(Modifier.height(6.dp))
                    }
                }
            },
            confirmButton = { TextButton(onClick = { SleepTimer.cancel(); show = false }) { Text("Off") } },
            dismissButton = { TextButton(onClick = { show = false }) { Text("Close") } }
        )
    }
}

/**
 * Composes the now-playing screen for state.currentTrack, which may be null. In this code the back
 * arrow is the only caller of onClose.
 */
@Composable
fun NowPlayingScreen(
    state: PlayerState,
    onClose: () -> Unit
) {
    val ctx = LocalContext.current
    val track = state.currentTrack
    var queueOpen by remember { mutableStateOf(false) }
    var eqOpen by remember { mutableStateOf(false) }
    var lyricsOpen by remember { mutableStateOf(false) }
    // lyrics holds the text for the track whose id is stored in lyricsFor. lyricsFor works as a
    // one-entry cache key, so reopening the panel on the same track does not read the file again.
    var lyrics by remember { mutableStateOf<String?>(null) }
    var lyricsFor by remember { mutableStateOf<Long?>(null) }
    // dragFrac is non-null only during a drag on the ring. While it is set it overrides the
    // playback fraction, so the arc and the left time label follow the finger instead of the
    // player.
    var dragFrac by remember { mutableStateOf<Float?>(null) }

    // Keyed on both the panel flag and the track id, so opening the panel, or a track change while
    // it is open, reruns the block. A track change while the panel is closed also runs it, but
    // nothing happens until the panel opens. If a key changes mid-read, the running block is
    // cancelled before lyricsFor is set, so the next run reads again.
    LaunchedEffect(lyricsOpen, track?.id) {
        if (lyricsOpen && track != null && lyricsFor != track.id) {
            // Clears the previous track's text first. The panel keeps showing the reading message
            // until lyricsFor is set, because it compares lyricsFor with the current id before it
            // looks at lyrics.
            lyrics = null
            lyrics = LyricsReader.read(ctx, track)
            // Set after the read, so a null result is recorded as read with no lyrics instead of
            // being read again on every opening.
            lyricsFor = track.id
        }
    }

    val durationMs = state.durationMs
    // Clamps to 0..1 and falls back to 0 when the duration is zero or unknown, which avoids
    // dividing by zero. For example, 90000 ms of 180000 ms gives 0.5, and a position past the end
    // still gives 1.
    val fraction = if (durationMs > 0) (state.positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
    val shown = (dragFrac ?: fraction)
    // Turns the shown fraction back into milliseconds for the left time label. A drag at 0.25 on a
    // 200000 ms track reads 50000 ms before any seek has happened.
    val shownPos = ((dragFrac ?: fraction) * durationMs).toLong()

    // The lyrics text gets its own scroll state inside its fixed-height box, so long lyrics scroll
    // within the panel while this state moves the whole screen.
    val scroll = rememberScrollState()

    Column(
        // The whole screen scrolls as one block.
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFF0B100C), AppColors.bg, Color(0xFF120A05))
                )
            )
            .verticalScroll(scroll)
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            Modifier.fillMaxWidth(),
            Arrangement.Start,
            Alignment.CenterVertically
        ) {
            IconButton(onClick = onClose) {
                Icon(Icons.Filled.ExpandMore, contentDescription = "Back", tint = AppColors.textPrimary)
            }
            // weight(1f) takes all the spare width, which pushes the queue button to the far right
            // of the header.
            Text(
                "NOW PLAYING",
                modifier = Modifier.weight(1f),
                color = AppColors.textDim,
                style = MaterialTheme.typography.labelLarge
            )
            IconButton(onClick = { queueOpen = true }) {
                Icon(Icons.Filled.QueueMusic, contentDescription = "Queue", tint = AppColors.textPrimary)
            }
        }

        Spacer(Modifier.height(10.dp))

        // Hero: draggable circular progress ring around the album art, or the
        // lyrics, in a 302dp-high slot.
        if (lyricsOpen) {
            // Lyrics take the hero spot.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(302.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(AppColors.surface)
                    .padding(16.dp)
            ) {
                // The branches are checked in order: no track, then lyrics not yet loaded for this
                // track, then loaded but absent. The last branch is reached only when lyrics is
                // non-null, which is what lets the !! hold.
                when {
                    track == null -> Text("Nothing playing.", color = AppColors.textDim)
                    lyricsFor != track.id -> Text("Reading the file's tags…", color = AppColors.textDim)
                    lyrics == null -> Text("No lyrics embedded in this file.", color = AppColors.textDim)
                    else -> Text(lyrics!!, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.verticalScroll(rememberScrollState()))
                }
            }
        } else Box(
            modifier = Modifier
                .size(302.dp)
                .align(Alignment.CenterHorizontally)
        ) {
            // The Canvas fills the 302 dp box and also receives the drag gestures. pointerInput is
            // keyed on durationMs, so the gesture handler restarts with the current duration
            // whenever it changes instead of seeking with an old one.
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(durationMs) {
                        // Angle-based scrub: the touch point's bearing from the ring's
                        // centre maps onto the progress fraction, 0 at 12 o'clock
                        // going clockwise.
                        fun fracFor(pos: Offset): Float {
                            // The centre comes from the pointer area's own size, which is the
                            // canvas's size, so bearings are measured from the centre of the ring.
                            val cx = size.width / 2f
                            val cy = size.height / 2f
                            // Screen y grows downward, so atan2 gives 0° to the right, 90° below
                            // and -90° above. Adding 90 moves 0 to 12 o'clock: straight up becomes
                            // 0, right 90, below 180 and left (atan2 180) becomes 270.
                            val deg = Math.toDegrees(atan2((pos.y - cy).toDouble(), (pos.x - cx).toDouble())) + 90.0
                            // After the +90, deg lies in (-90, 270] and is negative only in the
                            // upper-left quarter. Adding 360 before the modulo wraps it there: an
                            // upper-left touch at atan2 -135 becomes -45, then 315, giving 0.875.
                            // A touch straight right gives 90/360 = 0.25.
                            return (((deg + 360.0) % 360.0) / 360.0).toFloat()
                        }
                        // Each move rewrites dragFrac and only the end of the drag seeks, so the
                        // player gets one seek per gesture. A cancelled drag drops the value
                        // without seeking. With no known duration dragFrac is never set, so
                        // onDragEnd finds null and does nothing.
                        detectDragGestures(
                            onDragStart = { o -> if (durationMs > 0) dragFrac = fracFor(o) },
                            onDrag = { change, _ -> if (durationMs > 0) dragFrac = fracFor(change.position) },
                            onDragEnd = {
                                dragFrac?.let { state.seekTo((it * durationMs).toLong()) }
                                dragFrac = null
                            },
                            onDragCancel = { dragFrac = null }
                        )
                    }
            ) {
                // In the 302 dp box the radius is 151 dp minus 8 dp, which is 143 dp. The stroke
                // is centred on that circle, so its outer edge at 147 dp stays inside the canvas.
                // Its inner edge at 139 dp leaves a 6 dp gap to the 133 dp album circle, which is
                // 302 dp less twice the 18 dp padding, halved.
                val stroke = 8.dp.toPx()
                val radius = size.minDimension / 2f - stroke
                // The grey full circle is drawn first, so the coloured arc lands on top of it. The
                // arc's gradient lists lime at both ends, so the colours meet without a hard edge
                // where the sweep wraps round.
                drawCircle(
                    color = AppColors.surface2,
                    radius = radius,
                    style = Stroke(width = stroke)
                )
                // Starts at -90 (12 o'clock) and sweeps clockwise, the same origin and direction
                // fracFor uses, so the arc ends under the finger. It takes the ring's circle, so it
                // lies on the ring.
                drawArc(
                    brush = Brush.sweepGradient(
                        listOf(AppColors.lime, AppColors.boltGreen, AppColors.orange, AppColors.lime)
                    ),
                    startAngle = -90f,
                    sweepAngle = 360f * shown,
                    useCenter = false,
                    topLeft = center - Offset(radius, radius),
                    size = Size(2 * radius, 2 * radius),
                    style = Stroke(width = stroke, cap = StrokeCap.Round)
                )
            }
            // Album art — covers the dead centre of the ring.
            Box(
                Modifier
                    .fillMaxSize()
                    .padding(18.dp)
                    .clip(CircleShape)
                    .background(AppColors.surface2),
                contentAlignment = Alignment.Center
            ) {
                // Without a track the circle shows a note glyph. With a track, Crop scales the
                // artwork to fill the clipped circle.
                if (track != null) {
                    AsyncImage(
                        model = track.albumArtUri,
                        contentDescription = track.album,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Text("♪", style = MaterialTheme.typography.displayLarge, color = AppColors.textDim)
                }
            }
        }

        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp), Arrangement.SpaceBetween, Alignment.Top) {
            // The left label uses shownPos, so it moves with a drag; the right label always shows
            // the full duration.
            Text(formatTime(shownPos), color = AppColors.lime, style = MaterialTheme.typography.bodySmall)
            Text(formatTime(durationMs), color = AppColors.textDim, style = MaterialTheme.typography.bodySmall)
        }

        // Prefers a non-blank currentTitle from state, then the track's own title, then a
        // placeholder. For example, a blank currentTitle with a track titled "Intro" shows
        // "Intro". The artist line below follows the same order but ends with an empty string.
        Text(
            if (state.currentTitle.isNotBlank()) state.currentTitle else (track?.title ?: "Nothing playing"),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.align(Alignment.CenterHorizontally)
        )
        Text(
            if (state.currentArtist.isNotBlank()) state.currentArtist else (track?.artist ?: ""),
            color = AppColors.textDim,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.align(Alignment.CenterHorizontally)
        )

        Spacer(Modifier.height(14.dp))

        // Transport — shuffle, -10, prev, play, next, +10, repeat.
        Row(
            Modifier.fillMaxWidth(),
            Arrangement.SpaceEvenly,
            Alignment.CenterVertically
        ) {
            IconButton(onClick = { state.toggleShuffle() }) {
                Icon(
                    Icons.Filled.Shuffle,
                    contentDescription = "Shuffle",
                    tint = if (state.shuffleOn) AppColors.lime else AppColors.textDim
                )
            }
            // seekBy takes a signed offset in milliseconds: -10_000 here and 10_000 on the forward
            // button.
            IconButton(onClick = { state.seekBy(-10_000L) }) {
                Icon(Icons.Filled.Replay10, contentDescription = "-10", tint = AppColors.textPrimary)
            }
            IconButton(onClick = { state.prev() }) {
                Icon(Icons.Filled.SkipPrevious, contentDescription = "Prev", tint = AppColors.textPrimary)
            }
            // The play button is a 68 dp lime circle. Its icon and description switch with
            // state.isPlaying, so it shows the action a tap will take.
            IconButton(
                onClick = { state.togglePlay() },
                modifier = Modifier
                    .size(68.dp)
                    .clip(CircleShape)
                    .background(AppColors.lime)
            ) {
                Icon(
                    if (state.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = if (state.isPlaying) "Pause" else "Play",
                    tint = Color.Black,
                    modifier = Modifier.size(36.dp)
                )
            }
            IconButton(onClick = { state.next() }) {
                Icon(Icons.Filled.SkipNext, contentDescription = "Next", tint = AppColors.textPrimary)
            }
            IconButton(onClick = { state.seekBy(10_000L) }) {
                Icon(Icons.Filled.Forward10, contentDescription = "+10", tint = AppColors.textPrimary)
            }
            IconButton(onClick = { state.cycleRepeat() }) {
                // The RepeatOne icon is used only for REPEAT_MODE_ONE. The tint is lime for any
                // mode other than off, so repeat-one and repeat-all both look active and differ
                // only by icon.
                Icon(
                    if (state.repeatMode == Player.REPEAT_MODE_ONE) Icons.Filled.RepeatOne else Icons.Filled.Repeat,
                    contentDescription = "Repeat",
                    tint = if (state.repeatMode != Player.REPEAT_MODE_OFF) AppColors.lime else AppColors.textDim
                )
            }
        }

        Spacer(Modifier.height(8.dp))

        Row(
            Modifier.fillMaxWidth(),
            Arrangement.SpaceEvenly,
            Alignment.CenterVertically
        ) {
            // fav is false when there is no track. The favourite, playlist and export buttons are
            // then disabled, and their track?.let guards the click as well.
            val fav = track != null && AppStore.favorites.contains(track.id)
            IconButton(
                onClick = { track?.let { AppStore.toggleFavorite(ctx, it.id) } },
                enabled = track != null
            ) {
                Icon(
                    if (fav) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                    contentDescription = "Favorite",
                    tint = if (fav) AppColors.orange else AppColors.textDim
                )
            }
            // Playlist and export only store the track on state as trackForPlaylist or
            // trackForExport; nothing on this screen reads these fields back.
            IconButton(
                onClick = { track?.let { state.trackForPlaylist = it } },
                enabled = track != null
            ) {
                Icon(Icons.Filled.PlaylistAdd, contentDescription = "Playlist", tint = AppColors.textDim)
            }
            IconButton(
                onClick = { track?.let { state.trackForExport = it } },
                enabled = track != null
            ) {
                Icon(Icons.Filled.Share, contentDescription = "Export", tint = AppColors.textDim)
            }
            // Lyrics: switches the ring for the lyrics viewer
            IconButton(onClick = { lyricsOpen = !lyricsOpen }) {
                // The lime tint marks that the lyrics panel has replaced the ring.
                Icon(
                    Icons.Filled.Lyrics,
                    contentDescription = "Lyrics",
                    tint = if (lyricsOpen) AppColors.lime else AppColors.textDim
                )
            }
            // eqOpen only controls EqDialog, which is composed after the scrolling column so it is
            // not part of the scrolled content.
            IconButton(onClick = { eqOpen = true }) {
                Icon(Icons.Filled.Equalizer, contentDescription = "EQ", tint = AppColors.textDim)
            }
        }

        // Fades the end of a track into the next one; free, like the music's other controls.
        LabeledSlider("Crossfade", "${VolumeBus.crossfadeSec} s", VolumeBus.crossfadeSec.toFloat(),
            { VolumeBus.setCrossfade(ctx, it.roundToInt()) }, 0f, 12f, steps = 11)

        // SleepTimerRow keeps its own dialog state, so it needs no parameters or wiring from this
        // screen.
        SleepTimerRow()

        Spacer(Modifier.height(6.dp))

        // 432 Hz retune card.
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(AppColors.surface)
                .padding(16.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("432 Hz RETUNE", fontWeight = FontWeight.Bold, color = AppColors.lime)
                    // The label comes from state.effectiveMode through tuningLabel, while the
                    // chips below mark state.convMode; the two values are read separately.
                    Text(
                        tuningLabel(state.effectiveMode),
                        color = AppColors.textDim,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Flipping the switch passes the current convMode, so turning tuning off and on
                // again keeps the chosen strategy.
                Switch(
                    checked = state.tuningOn,
                    onCheckedChange = { on -> state.applyTuning(ctx, on, state.convMode) },
                    colors = SwitchDefaults.colors(checkedThumbColor = AppColors.lime)
                )
            }
            // Conversion strategy (only when on): pitch-preserving vs varispeed.
            if (state.tuningOn) {
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each chip calls applyTuning with on set to true and its own mode. The chips
                    // exist only while tuning is on, so they change the strategy without changing
                    // the on state.
                    FilterChip(selected = state.convMode == TuningMode.PITCH,
                        onClick = { state.applyTuning(ctx, true, TuningMode.PITCH) },
                        label = { Text("Pitch") })
                    FilterChip(selected = state.convMode == TuningMode.VARISPEED,
                        onClick = { state.applyTuning(ctx, true, TuningMode.VARISPEED) },
                        label = { Text("Varispeed") })
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        // Layer mode: tones and sessions play under the music instead of
        // taking over from it.
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(AppColors.surface)
                .padding(16.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("LAYER MODE", fontWeight = FontWeight.Bold, color = AppColors.zenTeal)
                    Text(
                        if (ToneController.layerMode) "Tones & sessions play under your music"
                        else "Tones take over from the music",
                        color = AppColors.textDim,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Both the switch position and its effect go through ToneController. Without
                // LicenseManager.hasAccess the switch is shown but disabled.
                Switch(
                    checked = ToneController.layerMode,
                    onCheckedChange = { on -> ToneController.setLayerMode(ctx, on) },
                    enabled = LicenseManager.hasAccess
                )
            }
            Spacer(Modifier.height(8.dp))
            // Three cases: without access a lock is shown; when ToneController already has audio
            // its card is shown; otherwise the starter chips appear. Once a starter plays, the
            // card replaces the chips.
            if (!LicenseManager.hasAccess) {
                ProLock("Layer mode")
            } else if (ToneController.hasAudio) {
                ToneNowCard()
            } else {
                Text(
                    "Start a layer:",
                    color = AppColors.textDim,
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(Modifier.height(6.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // selected is always false, so these chips work as one-shot buttons that start
                    // a ToneConfig, not as toggles.
                    FilterChip(
                        selected = false,
                        onClick = {
                            ToneController.startTone(
                                ctx,
                                ToneConfig(
                                    title = "432 Hz layer",
                                    subtitle = "Under the music",
                                    mode = ToneMode.TONE,
                                    toneFreq = 432.0
                                )
                            )
                        },
                        label = { Text("432 HZ") }
                    )
                    // beatStart and beatEnd are both 10.0, matching the 10 Hz subtitle, on a 200
                    // Hz carrier.
                    FilterChip(
                        selected = false,
                        onClick = {
                            ToneController.startTone(
                                ctx,
                                ToneConfig(
                                    title = "Alpha layer",
                                    subtitle = "10 Hz binaural",
                                    mode = ToneMode.BINAURAL,
                                    carrierHz = 200.0,
                                    beatStart = 10.0,
                                    beatEnd = 10.0
                                )
                            )
                        },
                        label = { Text("ALPHA") }
                    )
                    // This starter takes its whole configuration from Schedules.deepSleepConfig
                    // instead of building one here.
                    FilterChip(
                        selected = false,
                        onClick = { ToneController.startTone(ctx, Schedules.deepSleepConfig()) },
                        label = { Text("DEEP SLEEP") }
                    )
                }
            }

            Spacer(Modifier.height(12.dp))

            // Bedtime target: fades the music down to sleep. Pro only.
            SecondaryButton(
                label = "Wind down — fade music to sleep",
                icon = Icons.Filled.Bedtime,
                onClick = { Schedules.startBedtimeTarget(ctx) },
                modifier = Modifier.fillMaxWidth(),
                enabled = LicenseManager.hasAccess
            )
        }

        Spacer(Modifier.height(16.dp))
    }

    // EQ & audio modal.
    if (eqOpen) EqDialog(onClose = { eqOpen = false })

    // Queue modal.
    if (queueOpen) {
        // This remember sits inside if (queueOpen), so the snapshot is taken when the dialog opens
        // and stays fixed while it is open, even if the queue changes. The next opening takes a
        // new snapshot.
        val queue = remember { state.queueSnapshot() }
        val controller = state.controller
        // Falls back to -1 when there is no controller; no row has that position, so nothing is
        // highlighted.
        val curIdx = controller?.currentMediaItemIndex ?: -1
        AlertDialog(
            onDismissRequest = { queueOpen = false },
            title = { Text("Up next (${queue.size})") },
            confirmButton = { TextButton(onClick = { queueOpen = false }) { Text("Close") } },
            text = {
                LazyColumn(modifier = Modifier.height(320.dp)) {
                    // Each entry is a pair: first is the index passed to jumpToQueueIndex and
                    // second is the text shown. The highlight compares the row's list position i
                    // with curIdx, while a tap jumps by first and then closes the dialog.
                    items(queue.size) { i ->
                        val t = queue[i]
                        Row(Modifier.fillMaxWidth().clickable { state.jumpToQueueIndex(t.first); queueOpen = false }.padding(vertical = 6.dp)) {
                            Text(t.second,
                                color = if (i == curIdx) AppColors.lime else AppColors.textDim)
                            Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }
        )
    }
}
