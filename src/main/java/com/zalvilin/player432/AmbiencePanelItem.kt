/*
 * Draws one ambience entry in a lazy grid as an art tile with a label under it. The entry is
 * highlighted when its name equals ToneController.ambienceName. Tapping the tile turns that
 * ambience on, or clears it with null if it is already active.
 */
package com.zalvilin.player432

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

class AmbiencePanelItem(
    private val items: List<Pair<String, Pair<String, String>>>,
    private val context: Context
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        // Each item pairs an ambience name with a (label, asset path) preset; an index outside
        // items makes the lookup throw.
        val (name, preset) = items[index]
        val (label, assetPath) = preset
        // Active state is not stored here; it comes from comparing this entry's name with the
        // controller's current ambience.
        val isActive = ToneController.ambienceName == name
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The tile gets an empty title, so the Text below is the only place the label is
            // shown; the lime background only appears when isActive is true.
            ArtTile(
                assetPath = assetPath,
                title = "",
                modifier = Modifier
                    .size(72.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .then(
                        if (isActive) Modifier.background(AppColors.lime.copy(alpha = 0.25f))
                        else Modifier
                    ),
                onClick = {
                    ToneController.setAmbience(context, if (isActive) null else name)
                }
            )
            // The label is held to one line and turns from dim text to lime while the entry is
            // active.
            Text(
                text = label,
                style = MaterialTheme.typography.labelSmall,
                color = if (isActive) AppColors.lime else AppColors.textDim,
                maxLines = 1
            )
        }
    }
}
