package com.zalvilin.player432

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The equaliser: on/off, the presets, each band and the bass boost of [AudioFx]. */
@Composable
fun EqControls() {
    if (!LicenseManager.hasAccess) { ProLock("The equalizer"); return }
    if (!AudioFx.available) {
        Text("Start playing a track to attach the equalizer.", color = AppColors.textDim,
            style = MaterialTheme.typography.bodySmall)
        return
    }
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Enabled", modifier = Modifier.weight(1f))
            Switch(AudioFx.enabled, { AudioFx.setEnabledState(it) })
        }
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            AudioFx.PRESETS.forEach { p ->
                FilterChip(AudioFx.activePreset == p.name, { AudioFx.applyPreset(p) }, { Text(p.name) })
            }
        }
        val (lo, hi) = AudioFx.levelRangeMb
        AudioFx.bandLevelsMb.forEachIndexed { i, mb ->
            val hz = AudioFx.bandFreqsHz.getOrElse(i) { 0 }
            LabeledSlider(if (hz >= 1000) "${hz / 1000} kHz" else "$hz Hz", "${mb / 100} dB", mb.toFloat(),
                { AudioFx.setBand(i, it.toInt()) }, lo.toFloat(), hi.toFloat(), enabled = AudioFx.enabled)
        }
        LabeledSlider("Bass boost", "${AudioFx.bassStrength / 10}%", AudioFx.bassStrength.toFloat(),
            { AudioFx.setBass(it.toInt()) }, 0f, 1000f, enabled = AudioFx.enabled, color = AppColors.orange)
    }
}

@Composable
fun EqDialog(onClose: () -> Unit) {
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("Done") } },
        title = { Text("Equalizer") },
        text = { EqControls() },
    )
}
