/*
 * Builds the sessions tab: preset binaural programs, each with its own length picker and Start
 * button, two text-only guide cards, and a builder for a custom ramp. The preset rows and the
 * builder pick a length the same way: four fixed chips plus a Custom chip that opens
 * CustomDurationDialog. The confirmed value is saved to shared preferences and switched on. Start
 * always packs the chosen values into a ToneConfig, with durationSec equal to minutes times 60,
 * and hands it to ToneController.startTone. Every source of a length, whether preferences, slider
 * or step buttons, is clamped to 1–480 minutes.
 */
package com.zalvilin.player432

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Rows are keyed by name in SessionsScreen, so every preset name must be unique. When beatStart
 * equals beatEnd the beat is steady; drift marks the wandering variants.
 */
val SESSION_PRESETS: List<SessionPreset> = listOf(
    SessionPreset("Deep Sleep", "art/ses_sleep.webp", "10 Hz → 1.5 Hz delta ramp — the drowsiness inducer", beatStart = 10.0, beatEnd = 1.5, defaultMinutes = 20),
    SessionPreset("Drunk Haze", "art/ses_haze.webp", "Theta–alpha wander, 6–10 Hz drifting around the carrier", beatStart = 8.0, beatEnd = 8.0, wander = true),
    SessionPreset("Deep Calm", "art/ses_calm.webp", "10 Hz → 6 Hz, alpha sliding into theta", beatStart = 10.0, beatEnd = 6.0),
    SessionPreset("Euphoria Lift", "art/ses_euphoria.webp", "12 Hz → 18 Hz gentle alpha–beta rise", beatStart = 12.0, beatEnd = 18.0),
    SessionPreset("Focus & Energy", "art/ses_focus.webp", "18 Hz → 30 Hz beta–gamma climb", beatStart = 18.0, beatEnd = 30.0),
    SessionPreset("Lucid Dream", "art/ses_lucid.webp", "Theta ~5 Hz steady with a slight drift", beatStart = 5.0, beatEnd = 5.0, wander = true),
    SessionPreset("Meditation", "art/ses_meditation.webp", "Theta 5 Hz, steady", beatStart = 5.0, beatEnd = 5.0)
)

/**
 * CustomDurationDialog, loadCustomMinutes and saveCustomMinutes all read and write this key. The
 * preset rows and the builder therefore share one saved custom length.
 */
private const val CUSTOM_MINUTES_KEY = "custom_session_minutes"
/**
 * The default of 45 lies inside the 1–480 range that loadCustomMinutes enforces.
 */
private const val CUSTOM_MINUTES_DEFAULT = 45

/**
 * Examples: 45 gives "45 min", 60 gives "1 h", 90 gives "1 h 30 min". Zero or negative values fall
 * into the first branch, so 0 gives "0 min".
 */
fun formatDuration(min: Int): String =
    if (min < 60) "$min min" else
        "${min / 60} h" + if (min % 60 == 0) "" else " ${min % 60} min"

/**
 * The stored value is clamped to 1–480 on read, so an out-of-range entry still yields a usable
 * length. The preferences file name must match the one in saveCustomMinutes.
 */
fun loadCustomMinutes(context: Context): Int =
    context.getSharedPreferences("player432", Context.MODE_PRIVATE)
        .getInt(CUSTOM_MINUTES_KEY, CUSTOM_MINUTES_DEFAULT)
        .coerceIn(1, 480)

/**
 * The value is clamped before writing, so the store only ever receives lengths from 1 to 480.
 */
fun saveCustomMinutes(context: Context, min: Int) {
    // apply updates the in-memory preferences at once and writes to disk in the background, so a
    // loadCustomMinutes call right afterwards already sees the new value.
    context.getSharedPreferences("player432", Context.MODE_PRIVATE)
        .edit().putInt(CUSTOM_MINUTES_KEY, min.coerceIn(1, 480)).apply()
}

/** Slider picks any length, 1–480 min. */
@Composable
fun CustomDurationDialog(
    initialMinutes: Int,
    onDismiss: () -> Unit,
    onConfirm: (Int) -> Unit
) {
    // initialMinutes is read only when the dialog first enters composition. Later changes to it do
    // not reset a dialog that is already open.
    var minutes by remember { mutableStateOf(initialMinutes.coerceIn(1, 480)) }
    // Tapping outside calls onDismiss, the same as Cancel, so only Set reports a length.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Custom length") },
        text = {
            Column {
                // The heading follows every slider move or button press; for example, 125 shows as
                // 2 h 5 min.
                Text(
                    formatDuration(minutes),
                    color = AppColors.lime,
                    fontWeight = FontWeight.Black,
                    style = MaterialTheme.typography.headlineMedium
                )
                Spacer(Modifier.height(6.dp))
                // toInt truncates toward zero, so a slider position of 479.9 gives 479. The value
                // is clamped again as a guard.
                AppSlider(
                    value = minutes.toFloat(),
                    onValueChange = { minutes = it.toInt().coerceIn(1, 480) },
                    modifier = Modifier.fillMaxWidth(),
                    valueRange = 1f..480f,
                    color = AppColors.lime
                )
                // Each button adds its delta to the current value, so +10 at 45 gives 55 and −1 h
                // at 125 gives 65.
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Steps are clamped rather than rejected, so pressing −1 h at 30 min gives 1,
                    // and pressing +1 h at 450 gives 480.
                    for ((delta, label) in listOf(-60 to "−1 h", -10 to "−10", -1 to "−1", 1 to "+1", 10 to "+10", 60 to "+1 h")) {
                        OutlinedButton(
                            onClick = { minutes = (minutes + delta).coerceIn(1, 480) },
                            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
                        ) { Text(label) }
                    }
                }
                Spacer(Modifier.height(6.dp))
                // Eight hours is the 480-minute upper bound that every clamp in this file uses.
                Text(
                    "Any length from 1 minute to 8 hours — good over songs, or for sleep.",
                    color = AppColors.textDim,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        },
        confirmButton = { TextButton(onClick = { onConfirm(minutes) }) { Text("Set") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}

/** Duration options: presets + a trailing Custom chip showing the chosen length. */
@Composable
fun DurationChips(
    lengths: List<Int>,
    selectedMinutes: Int,
    useCustom: Boolean,
    customMinutes: Int,
    onPick: (Int) -> Unit,
    onCustom: () -> Unit
) {
    // Horizontal scrolling keeps all five chips on one line when the screen is too narrow for
    // them.
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A preset chip is highlighted only while Custom is off. If selectedMinutes matches none
        // of the lengths, no preset chip is shown as selected.
        for (len in lengths) {
            FilterChip(
                selected = !useCustom && selectedMinutes == len,
                onClick = { onPick(len) },
                label = { Text("$len min") }
            )
        }
        // The label shows the confirmed custom length only while it is in use. Otherwise it reads
        // "Custom…".
        FilterChip(
            selected = useCustom,
            onClick = onCustom,
            label = { Text(if (useCustom) "Custom · ${formatDuration(customMinutes)}" else "Custom…") }
        )
    }
}

/** Starts a preset's binaural session for the given length. */
fun startSession(context: Context, preset: SessionPreset, minutes: Int) = StartToneAction(context, preset, minutes)()

/**
 * The preset rows and the builder both use this button, so both Start buttons look alike; only the
 * builder passes its own label.
 */
@Composable
fun StartSessionButton(label: String = "Start", onClick: () -> Unit) {
    PrimaryButton(
        label,
        onClick,
        modifier = Modifier.fillMaxWidth(),
        icon = Icons.Filled.PlayArrow
    )
}

@Composable
fun SessionsScreen() {
    // The context is captured once for the whole list, and every row uses it for preferences and
    // for starting the tone.
    val context = LocalContext.current

    // Each preset row keeps its own chip and dialog state. Choosing a length in one row leaves the
    // others unchanged.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // ── Header ──
        item {
            Column(modifier = Modifier.padding(bottom = 8.dp)) {
                Text("Sessions", fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    "Sweep to sculpt brainwaves over time. Presets last 10 min by default — tap to start.",
                    color = AppColors.textDim,
                    fontSize = 13.sp
                )
            }
        }

        // ── Presets ──
        items(SESSION_PRESETS, key = { it.name }) { preset ->
            var presetMinutes by remember { mutableStateOf(preset.defaultMinutes) }
            // Loaded only when the row is first composed, so a length saved from another row or
            // the builder appears here only after this row is recomposed from scratch. Like the
            // other remembered values here, it resets if the lazy row is disposed.
            var customMinutes by remember { mutableStateOf(loadCustomMinutes(context)) }
            // Each row starts on its preset's defaultMinutes with Custom off, even when a custom
            // length has been saved.
            var useCustom by remember { mutableStateOf(false) }
            // Only the Custom chip sets this, and the dialog's callbacks clear it.
            var showDialog by remember { mutableStateOf(false) }

            // This is the single length that Start uses, so the highlighted chip and the started
            // duration always agree.
            val minutes = if (useCustom) customMinutes else presetMinutes

            // clip comes before background, so the surface color stays inside the rounded corners;
            // padding comes last and spaces only the content.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(AppColors.surface)
                    .padding(16.dp)
            ) {
                Text(preset.name, fontWeight = FontWeight.SemiBold)
                Text(
                    preset.program,
                    color = AppColors.textDim,
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(Modifier.height(8.dp))
                // Deep Sleep declares defaultMinutes = 20, so its 20 chip starts highlighted. A
                // preset whose default is not 3, 10, 20 or 30 starts with no chip highlighted, but
                // Start still uses that default.
                DurationChips(
                    lengths = listOf(3, 10, 20, 30),
                    selectedMinutes = presetMinutes,
                    useCustom = useCustom,
                    customMinutes = customMinutes,
                    onPick = {
                        presetMinutes = it
                        useCustom = false
                    },
                    onCustom = {
                        showDialog = true
                    }
                )
                Spacer(Modifier.height(10.dp))
                // durationSec is computed as a Long, so the longest length of 480 min gives 28800
                // s.
                StartSessionButton(
                    onClick = {
                        ToneController.startTone(
                            context,
                            ToneConfig(
                                title = preset.name,
                                subtitle = preset.program,
                                mode = ToneMode.BINAURAL,
                                carrierHz = preset.carrierHz,
                                beatStart = preset.beatStart,
                                beatEnd = preset.beatEnd,
                                wander = preset.wander,
                                durationSec = minutes * 60L
                            )
                        )
                    }
                )
            }

            // The Custom chip only opens this dialog. useCustom becomes true only on confirm, so
            // Cancel keeps whichever length was selected before.
            if (showDialog) {
                // The dialog opens at this row's last confirmed custom length, or at the loaded
                // value, which is 45 when nothing has been saved.
                CustomDurationDialog(
                    initialMinutes = customMinutes,
                    onDismiss = { showDialog = false },
                    onConfirm = {
                        customMinutes = it
                        saveCustomMinutes(context, it)
                        useCustom = true
                        showDialog = false
                    }
                )
            }
        }

        // ── ASMR guide ──
        item {
            // The guide items only show text; none of them starts a tone.
            Text(
                "ASMR builds — drop these into Custom (amplitude/pan modulation)",
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(top = 12.dp)
            )
        }
        item {
            GuideCard(
                title = "Cranial Drift (ASMR +)",
                desc = "The Hard Version of isochronic — pulsed strong → weak.",
                steps = listOf("Mode: Isochronic", "Carrier: 200 Hz", "Beat 10 Hz → 4 Hz", "Duration 18–40 min")
            )
        }
        item {
            GuideCard(
                title = "Tingle Fog",
                desc = "A large rounded pan inflation/deflation in front of the drum — sculpted looping volume (best with looping audio). For tonal ASMR: sweep the beat 40 Hz → 2–3 Hz and that subtle AM envelope sculpts the response.",
                steps = listOf("Mode: Binaural", "Carrier: 200–220 Hz", "Beat 40 → 3 Hz", "Duration 20–40 min")
            )
        }

        // ── Custom builder ──
        item { CustomGenerator() }
    }
}

/** Custom ramp builder — carrier/beat sliders + custom-length picker. */
@Composable
private fun CustomGenerator() {
    // Values here are remembered only while this lazy item stays composed. If it scrolls away and
    // is disposed, the sliders and chips return to their defaults, and the custom length is read
    // again from preferences.
    val context = LocalContext.current
    // The carrier starts at 200 Hz, inside the 100–500 range of its slider.
    var carrier by remember { mutableFloatStateOf(200f) }
    // This switch selects both the ToneMode and the helper text. Binaural mode is labelled as
    // needing headphones.
    var isochronic by remember { mutableStateOf(false) }
    var beatStart by remember { mutableFloatStateOf(10f) }
    var beatEnd by remember { mutableFloatStateOf(4f) }
    // 10 is one of the chip lengths, so the 10 min chip is highlighted on first display.
    var presetMinutes by remember { mutableStateOf(10) }
    var customMinutes by remember { mutableStateOf(loadCustomMinutes(context)) }
    var useCustom by remember { mutableStateOf(false) }
    var showDialog by remember { mutableStateOf(false) }

    // This follows the same rule as the preset rows: the custom length is used only after it has
    // been confirmed in the dialog.
    val minutes = if (useCustom) customMinutes else presetMinutes

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(AppColors.surface)
            .padding(16.dp)
    ) {
        // weight(1f) gives the text column the remaining width, which keeps the switch at the end
        // of the row.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Isochronic pulse", fontWeight = FontWeight.SemiBold)
                Text(
                    if (isochronic) "Single pulsed tone — works without headphones."
                    else "Binaural — headphones required.",
                    color = AppColors.textDim,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Only the flag changes here; the mode, the helper text and the Start subtitle all
            // follow it on the next composition.
            Switch(checked = isochronic, onCheckedChange = { isochronic = it })
        }

        Spacer(Modifier.height(8.dp))
        // The label truncates with toInt, while Start sends the exact value: a slider at 200.7
        // reads 200 Hz but passes 200.7.
        LabeledSlider("Carrier", "${carrier.toInt()} Hz", carrier, { carrier = it },
            valueRange = 100f..500f, color = AppColors.zenTeal)
        // Start and end are independent and have no ordering rule, so the ramp can rise or fall.
        // With the defaults of 10 and 4 the beat falls.
        LabeledSlider("Beat start", "%.1f Hz".format(beatStart), beatStart, { beatStart = it },
            valueRange = 0.5f..40f, color = AppColors.lime)
        // %.1f uses the default locale, so the decimal separator may be a comma.
        LabeledSlider("Beat end", "%.1f Hz".format(beatEnd), beatEnd, { beatEnd = it },
            valueRange = 0.5f..40f, color = AppColors.lime)

        // Duration: presets + Custom length
        DurationChips(
            lengths = listOf(3, 10, 20, 30),
            selectedMinutes = presetMinutes,
            useCustom = useCustom,
            customMinutes = customMinutes,
            onPick = {
                presetMinutes = it
                useCustom = false
            },
            onCustom = {
                showDialog = true
            }
        )

        // With the default values, the Start subtitle reads "10.0 → 4.0 Hz · binaural" and the 10
        // min chip gives a durationSec of 600.
        Spacer(Modifier.height(10.dp))
        // The label is rebuilt from minutes on each composition, so it always shows the length
        // that pressing Start will use.
        StartSessionButton(
            label = "Start custom session · ${formatDuration(minutes)}",
            onClick = {
                ToneController.startTone(
                    context,
                    ToneConfig(
                        title = "Custom session",
                        subtitle = "%.1f → %.1f Hz · %s".format(beatStart, beatEnd, if (isochronic) "isochronic" else "binaural"),
                        mode = if (isochronic) ToneMode.ISOCHRONIC else ToneMode.BINAURAL,
                        carrierHz = carrier.toDouble(),
                        beatStart = beatStart.toDouble(),
                        beatEnd = beatEnd.toDouble(),
                        durationSec = minutes * 60L
                    )
                )
            }
        )
    }

    // The dialog is placed outside the card Column. Opening it does not change the card's layout.
    if (showDialog) {
        // Confirm sets the local length, saves it and turns Custom on in one handler, so the chip
        // label and the Start label change together; Cancel or tapping outside only closes the
        // dialog.
        CustomDurationDialog(
            initialMinutes = customMinutes,
            onDismiss = { showDialog = false },
            onConfirm = {
                customMinutes = it
                saveCustomMinutes(context, it)
                useCustom = true
                showDialog = false
            }
        )
    }
}
