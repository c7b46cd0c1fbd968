/*
 * Builds a panel for starting a binaural tone: a short note, a carrier-frequency slider, a
 * scrollable row of beat presets and a start button. The carrier and the selected beat live in
 * state objects that the caller owns, and this panel both reads and writes them. The slider and
 * chips only update that state. Only the button reads both values, packs them into a ToneConfig
 * and passes it to the caller's startTone callback together with the context.
 */
package com.zalvilin.player432

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

@Composable
private fun BinauralTabContent(
    context: Context,
    carrier: MutableFloatState,
    selectedBeat: MutableState<Double>,
    startTone: (Context, ToneConfig) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(AppColors.surface)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "Two tones, one per ear — your brain hears the difference as a beat. Best with headphones.",
            color = AppColors.textDim, style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(8.dp))
        // The label truncates with toInt while the slider keeps the fractional value, so 216.7
        // shows as "216 Hz"; the range keeps the carrier between 100 and 500 Hz.
        LabeledSlider(
            "Carrier", "${carrier.floatValue.toInt()} Hz", carrier.floatValue,
            { carrier.floatValue = it }, valueRange = 100f..500f, color = AppColors.zenTeal,
        )
        // Each pair maps a chip label to a beat frequency in Hz.
        val presets = listOf(
            "Delta · sleep" to 2.0, "Theta · meditate" to 6.0,
            "Alpha · calm" to 10.0, "Beta · focus" to 20.0, "Gamma · alert" to 40.0,
        )
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A chip is marked selected only on exact Double equality with the state, so if the
            // state holds a beat not in this list, no chip is highlighted.
            presets.forEach { (label, beat) ->
                FilterChip(
                    selected = selectedBeat.value == beat,
                    onClick = { selectedBeat.value = beat },
                    label = { Text(label) },
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        // Values are read at click time, not at composition. For beat 10.0 and carrier 216.7 the
        // title is "Binaural 10 Hz", the subtitle is "Carrier 216 Hz" and carrierHz is the
        // untruncated 216.7. beatStart and beatEnd get the same value.
        PrimaryButton(
            "Start binaural",
            onClick = {
                val b = selectedBeat.value
                startTone(context, ToneConfig(
                    "Binaural ${b.toInt()} Hz", "Carrier ${carrier.floatValue.toInt()} Hz",
                    ToneMode.BINAURAL, carrierHz = carrier.floatValue.toDouble(),
                    beatStart = b, beatEnd = b,
                ))
            },
            modifier = Modifier.fillMaxWidth(), color = AppColors.zenTeal, icon = Icons.Filled.PlayArrow,
        )
    }
}
