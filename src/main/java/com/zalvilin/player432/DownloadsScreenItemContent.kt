/*
 * Draws one row of a lazy list of YtResult items, picked by index: a cropped thumbnail, the title,
 * an uploader and duration line, and an add button. The class is itself the composable
 * item-content function, so an instance can be passed where a lazy list expects (LazyItemScope,
 * Int) -> Unit. Tapping the button runs an EnqueueAction built from the row's result, the context
 * and the shared noticeText state.
 */
package com.zalvilin.player432

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

class DownloadsScreenItemContent(
    private val items: List<YtResult>,
    private val context: Context,
    private val noticeText: MutableState<String>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index comes from the lazy list and must lie within items, so items must have at
        // least as many entries as the count given to the list, or this throws
        // IndexOutOfBoundsException.
        val result = items[index]
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The thumbnail box is fixed at 96 by 54 dp (16:9), and Crop fills it, so images of
            // other shapes are trimmed rather than letterboxed.
            AsyncImage(
                model = result.thumbnail,
                contentDescription = result.title,
                modifier = Modifier
                    .size(96.dp, 54.dp)
                    .clip(RoundedCornerShape(8.dp)),
                contentScale = ContentScale.Crop
            )
            Spacer(Modifier.size(10.dp))
            // Weight 1 gives the text all width left after the image and spacer, which keeps the
            // button at the row's end.
            Column(Modifier.weight(1f)) {
                Text(
                    result.title,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
                // One line joins the uploader and the formatted duration with a middle dot, and
                // anything longer is cut at that line.
                Text(
                    result.uploader + " · " + formatDurationSec(result.durationSec),
                    style = MaterialTheme.typography.bodySmall,
                    color = AppColors.textDim,
                    maxLines = 1
                )
            }
            // Click handler is kept across recompositions for the same context and result
            val onClick = remember(context, result) { EnqueueAction(result, context, noticeText) }
            IconButton(
                onClick = onClick
            ) {
                Icon(Icons.Default.Add, contentDescription = null)
            }
        }
    }
}
