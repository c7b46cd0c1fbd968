/*
 * Draws a fixed hero tile in a lazy grid; tapping it starts a binaural tone built from constant
 * values.
 */
package com.zalvilin.player432

import android.content.Context
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class HeroArtItem(
    private val context: Context
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        // beatStart and beatEnd are both 7.83, so the beat begins and ends at the same rate. The
        // title and subtitle repeat that figure as plain text with no link to the config, so any
        // change has to be made in both places.
        ArtTile(
            assetPath = "art/hero.webp",
            title = "Schumann 7.83 Hz",
            subtitle = "Binaural · headphones",
            modifier = Modifier.height(112.dp),
            accent = AppColors.zenTeal,
            showPlayBadge = true,
            onClick = {
                ToneController.startTone(
                    context,
                    ToneConfig(
                        "Schumann Resonance",
                        "7.83 Hz binaural beat",
                        ToneMode.BINAURAL,
                        carrierHz = 200.0,
                        beatStart = 7.83,
                        beatEnd = 7.83
                    )
                )
            }
        )
    }
}
