/*
 * Shows the tone presets as a fixed-height grid with three cells per row, starting a plain tone
 * when a cell is tapped. Each cell reads ToneController.activeConfig to decide whether it is
 * highlighted, and writes to the controller through startTone on click.
 */
package com.zalvilin.player432

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
internal fun FrequenciesGridItem(context: Context) {
    // The grid is capped at 470dp, so rows that do not fit are reached by scrolling inside the
    // grid.
    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        modifier = Modifier.height(470.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The four extra presets are appended after SOLFEGGIO, so they fill the last cells.
        val all = SOLFEGGIO + listOf(
            FreqPreset(432.0, "432 Hz"),
            FreqPreset(777.0, "Teeth 777"),
            FreqPreset(888.0, "Abundance"),
            FreqPreset(1111.0, "Awakening"),
        )
        items(all) { p ->
            // Highlight the preset that is currently playing as a plain tone
            val isActive = ToneController.activeConfig?.toneFreq == p.hz &&
                ToneController.activeConfig?.mode == ToneMode.TONE
            Column(
                modifier = Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (isActive) AppColors.lime.copy(alpha = 0.18f) else AppColors.surface)
                    .clickable {
                        // The label comes from the truncated frequency, so 432.0 gives "432 Hz".
                        // Mode TONE matches the highlight check above.
                        ToneController.startTone(
                            context,
                            ToneConfig("${p.hz.toInt()} Hz", p.name, ToneMode.TONE, p.hz),
                        )
                    }
                    .padding(horizontal = 6.dp, vertical = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // toInt drops any fraction, so 432.5 would show as 432. Color.Unspecified lets the
                // text keep its inherited color.
                Text(
                    text = p.hz.toInt().toString(),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = if (isActive) AppColors.lime else Color.Unspecified,
                )
                Text(
                    text = "Hz",
                    style = MaterialTheme.typography.labelSmall,
                    color = AppColors.textDim,
                )
                // Long names are kept to one ellipsized line so cells keep the same height.
                Text(
                    text = p.name,
                    style = MaterialTheme.typography.labelSmall,
                    color = AppColors.textDim,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
