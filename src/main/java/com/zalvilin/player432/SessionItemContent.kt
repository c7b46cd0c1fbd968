/*
 * Renders one list row for a session preset: an art tile, duration chips, a start button and, when
 * requested, a custom-duration dialog. Each row keeps its own state, remembered per preset name:
 * the chip pick, the custom minutes, whether custom is in use, and whether the dialog is showing.
 * The chips and the dialog write this state. The button reads the resulting minutes and passes
 * them to startSession.
 */
package com.zalvilin.player432

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SessionItemContent(
    private val items: List<SessionPreset>,
    private val context: Context
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val preset = items[index]
        // Keyed on preset.name, so if a different preset arrives at this index, all four states
        // reset; for example, the pick falls back to defaultMinutes.
        var selectedPresetMinutes by remember(preset.name) { mutableStateOf(preset.defaultMinutes) }
        // loadCustomMinutes runs once per key, not on every recomposition.
        var customMinutes by remember(preset.name) { mutableStateOf(loadCustomMinutes(context)) }
        var usingCustom by remember(preset.name) { mutableStateOf(false) }
        var showCustomDialog by remember(preset.name) { mutableStateOf(false) }

        // Custom applies only after a confirmed dialog, and picking a chip clears it: with custom
        // 45 confirmed and chip 20 then picked, the button starts 20 minutes.
        val minutesToUse = if (usingCustom) customMinutes else selectedPresetMinutes
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.padding(bottom = 10.dp)
        ) {
            ArtTile(
                assetPath = preset.art,
                title = preset.name,
                subtitle = preset.program,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(120.dp)
            )
            Spacer(Modifier.height(8.dp))
            DurationChips(
                lengths = preset.lengths,
                selectedMinutes = selectedPresetMinutes,
                useCustom = usingCustom,
                customMinutes = customMinutes,
                onPick = { usingCustom = false; selectedPresetMinutes = it },
                onCustom = { showCustomDialog = true }
            )
            Spacer(Modifier.height(8.dp))
            StartSessionButton(
                label = "Start · ${formatDuration(minutesToUse)}",
                onClick = {
                    startSession(context, preset, minutesToUse)
                }
            )
        }
        if (showCustomDialog) {
            // Confirming stores, persists and selects the value together; dismissing leaves every
            // value unchanged.
            CustomDurationDialog(
                initialMinutes = customMinutes,
                onDismiss = { showCustomDialog = false },
                onConfirm = {
                    customMinutes = it
                    saveCustomMinutes(context, it)
                    usingCustom = true
                    showCustomDialog = false
                }
            )
        }
    }
}
