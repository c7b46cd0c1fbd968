/*
 * Renders one item of a lazy list of tracks as a 96 dp wide column, with album art on top and a
 * one-line title below it. Because invoke is an extension on LazyItemScope, it is called from
 * inside a lazy list's item block with that item's index.
 */
package com.zalvilin.player432

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

class AlbumsItemContent(
    private val items: List<Track>,
    private val state: PlayerState,
) {
    @Composable
    operator fun LazyItemScope.invoke(
        index: Int,
    ) {
        // The index must lie within items, or this throws.
        val track: Track = items[index]
        Column(
            Modifier
                .width(96.dp)
                .clickable { state.playTracks(listOf(track), 0) },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            AlbumArt(
                track,
                Modifier.size(size = 96.dp),
                12,
            )
            Text(
                text = track.title,
                modifier = Modifier.padding(top = 4.dp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
