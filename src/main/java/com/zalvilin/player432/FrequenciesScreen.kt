/*
 * A scrollable Compose screen for picking and starting sounds: Solfeggio presets, brainwave
 * binaural presets, condition categories, an ambience grid, custom single-tone and binaural
 * builders, and saved rituals. Each choice becomes a ToneConfig handed to
 * ToneController.startTone, sometimes followed by ToneController.setAmbience. ToneNowCard reads
 * ToneController's live fields to show what is playing, with pause, stop and volume controls.
 * LicenseManager.hasAccess gates most start actions. The Solfeggio cards also raise a Pro dialog
 * when access is missing. Rituals store a tone plus ambience combination through AppStore, and
 * applyRitual replays one.
 */
package com.zalvilin.player432

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

@Composable
fun FrequenciesScreen() {
    // Captured once per composition and reused by the start helper and by every ToneController and
    // AppStore call below that needs a Context.
    val ctx = LocalContext.current

    // --- custom single tone ---
    var freqText by remember { mutableStateOf("432") }
    // Mirrors freqText as a float, so the text field and the slider stay in step. Each one writes
    // the other when it changes.
    var freqSlider by remember { mutableFloatStateOf(432f) }

    // --- custom binaural ---
    var carrier by remember { mutableFloatStateOf(200f) }
    // Beat offset in Hz between the two channels. The custom binaural builder uses it as both
    // beatStart and beatEnd, so the beat stays steady for the whole session.
    var beat by remember { mutableFloatStateOf(10f) }
    // Held as a Double but edited through a Float slider. The builder multiplies it by 60 for
    // durationSec, so 10.0 minutes becomes 600 seconds.
    var durationMinutes by remember { mutableStateOf(10.0) }

    // Feature-gate nudge: which locked feature the user tapped (null = no dialog)
    var proNudge by remember { mutableStateOf<String?>(null) }

    // Local helper that binds the screen's Context, so the click handlers only need to build a
    // ToneConfig.
    fun start(cfg: ToneConfig) = ToneController.startTone(ctx, cfg)

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
    ) {
        item { Spacer(Modifier.height(12.dp)); Text("Frequencies", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold); Spacer(Modifier.height(12.dp)) }

        // The ambience volume slider is turned off here because AmbiencePanel, further down this
        // same list, shows its own ambience slider. Without this, two identical sliders would
        // appear on the screen.
        item { ToneNowCard(showAmbience = false) }

        // ===== Solfeggio =====
        item { SectionTitle("Solfeggio frequencies") }
        item {
            // A lazy grid inside a LazyColumn needs a bounded height, or Compose throws for the
            // infinite vertical constraint. The fixed 240 dp holds the 9 presets as 3 rows of 3,
            // and scrolling is off so the outer list handles all scrolling.
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier.height(240.dp),
                userScrollEnabled = false,
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Items are keyed by frequency, and Compose lazy layouts reject duplicate keys. So
                // every SOLFEGGIO entry must have a distinct hz value.
                items(SOLFEGGIO, key = { it.hz }) { preset ->
                    Card(
                        onClick = {
                            if (LicenseManager.hasAccess) start(ToneConfig(
                                title = "Solfeggio ${preset.hz.toInt()} Hz",
                                subtitle = preset.name,
                                mode = ToneMode.TONE,
                                toneFreq = preset.hz,
                            )) else proNudge = "Solfeggio tones"
                        },
                        colors = CardDefaults.cardColors(containerColor = AppColors.surface),
                    ) {
                        // The frequency is shown truncated to an integer, so a preset of 174.0
                        // reads "174".
                        Column(Modifier.padding(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("${preset.hz.toInt()}", fontWeight = FontWeight.Bold, color = AppColors.lime)
                            Text("Hz", style = MaterialTheme.typography.bodySmall, color = AppColors.textDim)
                            Text(preset.name, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center, maxLines = 1)
                        }
                    }
                }
            }
        }

        // ===== Brainwave binaural presets =====
        item { Spacer(Modifier.height(6.dp)); SectionTitle("Brainwave states") }
        item {
            Column {
                // Without access the tap does nothing. Unlike the Solfeggio cards, it sets no
                // proNudge, so no dialog appears.
                BINAURAL_PRESETS.forEach { preset ->
                    ToneCard(
                        tone = preset,
                        onClick = {
                            if (LicenseManager.hasAccess) start(preset)
                        },
                    )
                }
            }
        }

        // ===== Condition categories =====
        item { SectionTitle("Categories") }
        item {
            Column {
                CATEGORIES.forEach { category ->
                    val (title, _, subtitle, config, ambience) = category
                    // A tap first starts the category's tone config, then passes its ambience id,
                    // possibly null, to setAmbience. This Row makes no LicenseManager check.
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(12.dp))
                            .background(AppColors.surface)
                            .clickable { start(config); ToneController.setAmbience(ctx, ambience) }
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(title, fontWeight = FontWeight.SemiBold, maxLines = 1)
                            Text(subtitle, color = AppColors.textDim, style = MaterialTheme.typography.bodySmall)
                        }
                        Icon(Icons.Filled.PlayArrow, null, tint = AppColors.lime)
                    }
                }
            }
        }

        item { AmbiencePanel() }

        // ===== Custom single tone =====
        item { SectionTitle("Custom single tone") }
        item {
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(AppColors.surface).padding(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Every edit is kept as typed text. Only text that parses as a number moves
                    // the slider, clamped to 20..20000. For example, "50000" moves the slider to
                    // 20000 but leaves the text as "50000", while "4a" leaves the slider where it
                    // was.
                    OutlinedTextField(
                        value = freqText,
                        onValueChange = { v ->
                            freqText = v
                            v.toDoubleOrNull()?.let { freqSlider = it.toFloat().coerceIn(20f, 20000f) }
                        },
                        label = { Text("Hz") },
                        singleLine = true,
                        modifier = Modifier.width(140.dp),
                    )
                    Spacer(Modifier.width(8.dp))
                    // Start reads the text field rather than the slider. Any positive number that
                    // parses is used as-is. "432.7" starts a 432.7 Hz tone titled "Custom 432 Hz",
                    // while "0", "-5" or non-numeric text start nothing.
                    Button(
                        onClick = {
                            if (!LicenseManager.hasAccess) return@Button
                            freqText.toDoubleOrNull()?.takeIf { it > 0 }?.let {
                                start(ToneConfig("Custom ${it.toInt()} Hz", "Pure tone", ToneMode.TONE, it))
                            }
                        },
                    ) { Icon(Icons.Filled.PlayArrow, null); Spacer(Modifier.width(4.dp)); Text("Start") }
                }
                // Moving the slider overwrites the text with the truncated integer, so 432.9 shows
                // as "432". Any decimal typed earlier is lost.
                Slider(
                    value = freqSlider,
                    onValueChange = { freqSlider = it; freqText = it.toInt().toString() },
                    valueRange = 20f..20000f,
                )
            }
        }

        // ===== Custom binaural =====
        item { SectionTitle("Custom binaural beat") }
        item {
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(AppColors.surface).padding(12.dp)) {
                // The carrier range is 50..800 Hz. It is passed as carrierHz, and the labels show
                // only the integer part.
                LabeledSlider("Carrier start", "${carrier.toInt()} Hz", carrier, { carrier = it }, 50f, 800f)
                // The range starts at 0.5 Hz, so the label can read "0 Hz" because toInt
                // truncates.
                LabeledSlider("Beat", "${beat.toInt()} Hz", beat, { beat = it }, 0.5f, 30f)
                // With 1..120 and 118 steps, the slider has 120 positions, one per whole minute.
                // Each position is stored back as a Double.
                LabeledSlider(
                    "Duration",
                    "${durationMinutes.toInt()} min",
                    durationMinutes.toFloat(), { durationMinutes = it.toDouble() }, 1f, 120f, steps = 118,
                )
                // Builds a BINAURAL config from the three sliders with equal beatStart and
                // beatEnd. It is gated on access with no dialog when access is missing.
                Button(
                    onClick = {
                        if (!LicenseManager.hasAccess) return@Button
                        start(ToneConfig(
                            title = "Custom binaural ${beat.toInt()} Hz beat",
                            subtitle = "Carrier ${carrier.toInt()} Hz, ${durationMinutes.toInt()} min",
                            mode = ToneMode.BINAURAL,
                            carrierHz = carrier.toDouble(),
                            beatStart = beat.toDouble(),
                            beatEnd = beat.toDouble(),
                            durationSec = (durationMinutes * 60).toLong(),
                        ))
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Icon(Icons.Filled.PlayArrow, null); Spacer(Modifier.width(6.dp)); Text("Run binaural beat") }
            }
            // The " · Pro feature" suffix is added only when LicenseManager.hasAccess is false. It
            // is re-evaluated on each recomposition.
            Text(
                "Headphones required — left/right channels carry two slightly different frequencies." +
                    (if (!LicenseManager.hasAccess) " · Pro feature" else ""),
                color = AppColors.textDim, style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 6.dp),
            )
        }

        // -------- Rituals (saved combos) --------
        item { RitualsSection() }

        item { Spacer(Modifier.height(120.dp)) }
    }

    // The dialog appears whenever proNudge holds a feature name. In this file only the Solfeggio
    // cards set it, and every button or dismissal clears it back to null.
    proNudge?.let { feature ->
        val trialUp = LicenseManager.status != LicenseStatus.TRIAL
        AlertDialog(
            onDismissRequest = { proNudge = null },
            confirmButton = {
                TextButton(onClick = { proNudge = null; NavBus.tab = AppTab.SETTINGS }) { Text("Open Settings") }
            },
            dismissButton = { TextButton(onClick = { proNudge = null }) { Text("Not now") } },
            title = { Text("$feature is Pro") },
            text = {
                Text(
                    if (trialUp)
                        "The free trial has ended. Enter a license code in Settings → License to unlock $feature."
                    else
                        "You're in the free trial — ${LicenseManager.trialDaysLeft} day(s) left."
                )
            },
        )
    }
}

/**
 * Nine presets, each with a distinct hz value, which the Solfeggio grid also uses as its item key.
 */
val SOLFEGGIO = listOf(
    FreqPreset(174.0, "Foundation"), FreqPreset(285.0, "Healing"), FreqPreset(396.0, "Liberation"),
    FreqPreset(417.0, "Change"), FreqPreset(528.0, "Love · DNA"), FreqPreset(639.0, "Connection"),
    FreqPreset(741.0, "Expression"), FreqPreset(852.0, "Intuition"), FreqPreset(963.0, "Source"),
)

// Steady binaural beats over a 200 Hz carrier, one per brainwave band.
val BINAURAL_PRESETS = listOf(
    ToneConfig("Delta · 2 Hz", "Deep sleep", ToneMode.BINAURAL, beatStart = 2.0, beatEnd = 2.0),
    ToneConfig("Theta · 6 Hz", "Meditation, dreams", ToneMode.BINAURAL, beatStart = 6.0, beatEnd = 6.0),
    ToneConfig("Alpha · 10 Hz", "Relaxed focus", ToneMode.BINAURAL, beatStart = 10.0, beatEnd = 10.0),
    ToneConfig("Beta · 18 Hz", "Alert, active thinking", ToneMode.BINAURAL, beatStart = 18.0, beatEnd = 18.0),
    ToneConfig("Gamma · 40 Hz", "Peak concentration", ToneMode.BINAURAL, beatStart = 40.0, beatEnd = 40.0),
)

// Pure-tone presets for the condition-based categories, each with its art and optional ambience.
val CATEGORIES = listOf(
    CategoryPreset("Deep Sleep", "art/cat_deep_sleep.webp", "432 Hz · night",
        ToneConfig("Deep Sleep 432", "Pure 432 Hz tone", ToneMode.TONE, toneFreq = 432.0), "night"),
    CategoryPreset("Whole Body", "art/cat_whole_body.webp", "528 Hz · ocean",
        ToneConfig("Whole Body 528", "Pure 528 Hz tone", ToneMode.TONE, toneFreq = 528.0), "ocean"),
    CategoryPreset("Brain", "art/cat_brain.webp", "963 Hz · rain",
        ToneConfig("Brain 963", "Pure 963 Hz tone", ToneMode.TONE, toneFreq = 963.0), "rain"),
    CategoryPreset("Heart", "art/cat_heart.webp", "432 Hz · rain",
        ToneConfig("Heart 432", "Pure 432 Hz tone", ToneMode.TONE, toneFreq = 432.0), "rain"),
    CategoryPreset("Super Recovery", "art/cat_recovery.webp", "174 Hz · forest",
        ToneConfig("Super Recovery 174", "Pure 174 Hz tone", ToneMode.TONE, toneFreq = 174.0), "forest"),
    CategoryPreset("Repair Teeth", "art/cat_teeth.webp", "777 Hz",
        ToneConfig("Repair Teeth 777", "Pure 777 Hz tone", ToneMode.TONE, toneFreq = 777.0), null),
    CategoryPreset("Chakra Sweep", "art/cat_chakra.webp", "396 → 936 Hz",
        ToneConfig("Chakra Sweep", "396–936 Hz sequence, 45 s per tone", ToneMode.SEQUENCE,
            freqList = listOf(396.0, 417.0, 528.0, 639.0, 741.0, 852.0, 936.0), stepSec = 45), null),
)

// Ambience soundscapes: (id, (label, art path)).
val AMBIENCE_SOUNDS: List<Pair<String, Pair<String, String>>> = listOf(
    "rain" to ("Rain" to "art/amb_rain.webp"),
    "ocean" to ("Ocean" to "art/amb_ocean.webp"),
    "forest" to ("Forest" to "art/amb_forest.webp"),
    "fire" to ("Fire crackling" to "art/amb_fire.webp"),
    "night" to ("Night insects" to "art/amb_night.webp"),
    "white" to ("White noise" to "art/amb_noise.webp"),
    "pink" to ("Pink noise" to "art/amb_noise.webp"),
    "brown" to ("Brown noise" to "art/amb_noise.webp"),
)

// ===================================================================
// Live "Now Playing" card + ambience controls
// ===================================================================

/**
 * Shows current tone + ambience status with pause/stop buttons and
 * independent volume controls.
 */
@Composable
fun ToneNowCard(showAmbience: Boolean = true) {
    // The pause, stop and volume handlers below all reuse this one Context.
    val ctx = LocalContext.current
    // Read once per composition. The card shows tone details only when this config is non-null,
    // and ambience-only controls when just ambienceName is set.
    val cfg = ToneController.activeConfig
    val ambName = ToneController.ambienceName

    // Show even if only ambience is running
    if (cfg == null && ambName == null) return

    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
            .background(AppColors.surface).padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.GraphicEq, null, tint = AppColors.lime)
            Spacer(Modifier.size(10.dp))
            Column(Modifier.weight(1f)) {
                // When only ambience is playing, the title falls back to "Ambience", and the
                // subtitle shows the ambience id with its first letter capitalised. For example,
                // "rain" becomes "Rain".
                Text(cfg?.title ?: "Ambience", fontWeight = FontWeight.Bold, maxLines = 1)
                Text(
                    when {
                        cfg == null -> ambName?.replaceFirstChar { it.uppercase() } ?: ""
                        // Binaural and isochronic sessions show ToneController.currentBeat rather
                        // than the config's beatStart. This lets a changing beat be displayed as
                        // it moves.
                        cfg.mode == ToneMode.BINAURAL || cfg.mode == ToneMode.ISOCHRONIC ->
                            "${ToneController.currentBeat.toInt()} Hz beat · carrier ${cfg.carrierHz.toInt()} Hz"
                        cfg.mode == ToneMode.SEQUENCE -> {
                            // The step index is elapsed time divided by step length, guarded
                            // against a zero stepSec. With stepSec 45 and elapsedSec 100, idx is 2
                            // and the label shows "Tone 3 of 7". At elapsedSec 400, idx is 8, and
                            // 8 % 7 wraps it to "Tone 2 of 7".
                            val idx = if (cfg.stepSec > 0) (ToneController.elapsedSec / cfg.stepSec).toInt() else 0
                            // The numbered form needs both a positive duration and a non-empty
                            // list. Otherwise only the current frequency is shown, which also
                            // keeps the modulo from dividing by zero.
                            if (cfg.durationSec > 0 && cfg.freqList.isNotEmpty())
                                "Tone ${(idx % cfg.freqList.size) + 1} of ${cfg.freqList.size} · ${ToneController.currentFreq.toInt()} Hz"
                            else
                                "Now ${ToneController.currentFreq.toInt()} Hz"
                        }
                        else -> "${cfg.toneFreq.toInt()} Hz pure tone"
                    },
                    color = AppColors.textDim, style = MaterialTheme.typography.bodySmall,
                )
            }
            // The icon reflects ToneController.isPaused: the play arrow while paused, and the
            // pause symbol otherwise.
            IconButton(onClick = { ToneController.togglePause(ctx) }) {
                Icon(if (ToneController.isPaused) Icons.Filled.PlayArrow else Icons.Filled.Pause, "pause")
            }
            IconButton(onClick = { ToneController.stopAll(ctx) }) {
                Icon(Icons.Filled.Stop, "stop")
            }
        }

        // Progress bar for timed sessions
        if (cfg != null && cfg.durationSec > 0) {
            // The fraction is clamped so elapsed time past the duration still draws a full bar.
            // For example, 300 of 600 seconds gives 0.5, and 700 of 600 gives 1.0.
            val frac = (ToneController.elapsedSec.toFloat() / cfg.durationSec).coerceIn(0f, 1f)
            Spacer(Modifier.height(8.dp))
            LinearProgressIndicator(progress = { frac }, modifier = Modifier.fillMaxWidth(), color = AppColors.lime)
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
                // Both times are multiplied by 1000L before being passed to formatTime.
                Text(formatTime(ToneController.elapsedSec * 1000L), color = AppColors.textDim, style = MaterialTheme.typography.bodySmall)
                Text(formatTime(cfg.durationSec * 1000L), color = AppColors.textDim, style = MaterialTheme.typography.bodySmall)
            }
        }
        if (cfg != null) {
            // Volume controls — independent, live
            Spacer(Modifier.height(8.dp))
            // Volume is shown as a whole percent, so 0.755 reads "75%". Changes go straight to
            // ToneController.updateToneVolume on every drag.
            LabeledSlider("Tone volume", "${(ToneController.toneVolume * 100).toInt()}%",
                ToneController.toneVolume, { ToneController.updateToneVolume(it) }, color = AppColors.lime)
        }
        if (showAmbience) {
            if (ambName != null) {
                LabeledSlider("Ambience volume", "${(ToneController.ambienceVolume * 100).toInt()}%",
                    ToneController.ambienceVolume, { ToneController.updateAmbienceVolume(it) }, color = AppColors.orange)
            }
        }
    }
}

/** Grid picker for 8 ambience sound loops (layered over tones). */
@Composable
fun AmbiencePanel() {
    // AsyncImage below also reads LocalContext.current directly for its request builder.
    val ctx = LocalContext.current
    SectionTitle("Ambience layer")
    // The 8 entries in AMBIENCE_SOUNDS fill 2 rows of 4 within the fixed 196 dp. The height is
    // fixed, and scrolling is off, so the grid can sit inside the outer LazyColumn.
    LazyVerticalGrid(
        columns = GridCells.Fixed(4),
        modifier = Modifier.height(196.dp),
        userScrollEnabled = false,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each entry is destructured into the ambience id and a pair of (label, art path).
        items(AMBIENCE_SOUNDS) { (id, labelAndArt) ->
            val on = ToneController.ambienceName == id
            // A tap always passes this card's id to setAmbience, whether or not it is already
            // selected.
            Card(
                onClick = { ToneController.setAmbience(ctx, id) },
                colors = CardDefaults.cardColors(containerColor = if (on) AppColors.orangeGlow else AppColors.surface),
            ) {
                Box(Modifier.fillMaxWidth()) {
                    // ambience image, faded behind the label
                    AsyncImage(
                        model = coil.request.ImageRequest.Builder(LocalContext.current)
                            .data("file:///android_asset/${labelAndArt.second}").crossfade(true).build(),
                        contentDescription = labelAndArt.first,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxWidth().height(44.dp).alpha(if (on) 0.85f else 0.6f)
                            .clip(RoundedCornerShape(10.dp)),
                    )
                    // The label uses the same 44 dp height as the image and is centred in the Box,
                    // so the text sits over the faded art.
                    Text(
                        labelAndArt.first, fontWeight = FontWeight.Bold, maxLines = 2,
                        softWrap = true, textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth().height(44.dp)
                            .padding(6.dp).align(Alignment.Center),
                    )
                }
            }
        }
    }
    // The ambience volume slider appears only while some ambience is set.
    if (ToneController.ambienceName != null) {
        LabeledSlider("Ambience volume", "${(ToneController.ambienceVolume * 100).toInt()}%",
            ToneController.ambienceVolume, { ToneController.updateAmbienceVolume(it) }, color = AppColors.orange)
    }
}

// ===================================================================
// Rituals — save/recall whole combos
// ===================================================================

/** Start a saved ritual: its tone (if any) plus its ambience, at the saved volumes. */
fun applyRitual(context: Context, ritual: Ritual) {
    // Both volumes are set before anything starts, so the tone and ambience begin at the ritual's
    // saved levels.
    ToneController.updateToneVolume(ritual.toneVolume)
    ToneController.updateAmbienceVolume(ritual.ambienceVolume)
    val cfg = ritual.toConfig()
    // A TONE config with a non-positive frequency is treated as "no tone", which makes an
    // ambience-only ritual. In that case startTone is skipped, and only the ambience is applied.
    if (!(cfg.mode == ToneMode.TONE && cfg.toneFreq <= 0)) ToneController.startTone(context, cfg)
    // Called for every ritual, including ones whose ambience is null.
    ToneController.setAmbience(context, ritual.ambience)
}

@Composable
fun RitualsSection() {
    val ctx = LocalContext.current
    // Without access, only the title and a ProLock placeholder are shown, and the function returns
    // before any ritual state is created or read.
    if (!LicenseManager.hasAccess) { SectionTitle("My rituals"); ProLock("Saved rituals"); return }

    var showSave by remember { mutableStateOf(false) }
    // The name being typed in the save dialog. It is cleared after a save but kept when the dialog
    // is cancelled.
    var name by remember { mutableStateOf("") }

    SectionTitle("My rituals")

    if (AppStore.rituals.isEmpty())
        Text(
            "Dial in a tone or session + ambience blend you love, then save it here as a one-tap ritual.",
            color = AppColors.textDim, style = MaterialTheme.typography.bodySmall,
        )

    // Each row replays its ritual through applyRitual when tapped. The close button deletes that
    // ritual by id through AppStore.
    AppStore.rituals.forEach { r ->
        Row(
            Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(12.dp))
                .background(AppColors.surface).clickable { applyRitual(ctx, r) }.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.PlayArrow, null, tint = AppColors.lime)
            Spacer(Modifier.size(10.dp))
            Column(Modifier.weight(1f)) {
                Text(r.name, fontWeight = FontWeight.SemiBold, maxLines = 1)
                // The summary text is built in parts. For example, mode "BINAURAL" with beats 10
                // and 4, ambience "rain" and durationSec 1800 gives "10→4 Hz binaural · Rain · 30
                // min". An ambience-only ritual with "ocean" gives just "Ocean".
                val detail = buildString {
                    // Modes are compared as strings here, while applyRitual works on the ToneMode
                    // from toConfig. The same "TONE with frequency ≤ 0" rule marks a ritual with
                    // no tone, which adds no tone text.
                    if (!(r.mode == "TONE" && r.toneFreq <= 0)) append(
                        when (r.mode) {
                            "TONE" -> "${r.toneFreq.toInt()} Hz tone"
                            "SEQUENCE" -> "Tone sequence"
                            else -> "${r.beatStart.toInt()}→${r.beatEnd.toInt()} Hz " + r.mode.lowercase()
                        }
                    )
                    r.ambience?.let {
                        // The separator is added only when tone text came first, so an
                        // ambience-only summary does not start with " · ".
                        if (isNotEmpty()) append(" · ")
                        append(it.replaceFirstChar { c -> c.uppercase() })
                    }
                    // Duration is shown in minutes as durationSec / 60, and the part is left out
                    // when the duration is zero or less.
                    if (r.durationSec > 0) append(" · ${r.durationSec / 60} min")
                }
                Text(detail, color = AppColors.textDim, style = MaterialTheme.typography.bodySmall)
            }
            IconButton(onClick = { AppStore.deleteRitual(ctx, r.id) }) {
                Icon(Icons.Filled.Close, "delete", tint = AppColors.textDim)
            }
        }
    }

    // Saving is offered only while a tone config or an ambience is active. Otherwise the button is
    // disabled and its text tells the user what to start first.
    val canSave = ToneController.activeConfig != null || ToneController.ambienceName != null
    TextButton(onClick = { showSave = true }, enabled = canSave) {
        Icon(Icons.Filled.Add, null); Spacer(Modifier.size(6.dp))
        Text(if (canSave) "Save current setup as a ritual" else "Start a tone or ambience to save a ritual")
    }

    // Only the typed name is passed to AppStore.saveRitual. The dialog passes no tone, ambience or
    // volume values to it.
    if (showSave) {
        // Save is enabled only when the name has non-blank content. The untrimmed text is what
        // gets saved, and after saving the field is cleared and the dialog is closed.
        AlertDialog(
            onDismissRequest = { showSave = false },
            confirmButton = {
                TextButton(onClick = {
                    AppStore.saveRitual(ctx, name); name = ""; showSave = false
                }, enabled = name.trim().isNotEmpty()) { Text("Save") }
            },
            dismissButton = { TextButton({ showSave = false }) { Text("Cancel") } },
            title = { Text("Name this ritual") },
            text = { OutlinedTextField(name, { name = it }, label = { Text("Name") }, singleLine = true) },
        )
    }
}
