/*
 * Draws one album cell of a lazy grid. The entry at the given index supplies the album name and
 * its tracks. The first track feeds the artwork and the artist line, and a tap passes the album
 * name to onOpenAlbum.
 */
package com.zalvilin.player432

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

class AlbumsTabItem(
    private val items: List<Map.Entry<String, List<Track>>>,
    private val onOpenAlbum: (String) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Destructures the map entry into album name and track list; an index outside items
        // throws, so the grid's item count must match items.size.
        val (album, tracks) = items[index]
        Column(modifier = Modifier.clickable { onOpenAlbum(album) }) {
            AlbumArt(
                tracks.firstOrNull(),
                Modifier
                    .fillMaxWidth()
                    .height(150.dp),
                14
            )
            Text(album, modifier = Modifier.padding(top = 6.dp), fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis, maxLines = 1)
            // For three tracks whose first artist is Artist this reads "Artist · 3 songs"; with no
            // tracks the artist part is blank and the count is 0.
            Text("${tracks.firstOrNull()?.artist.orEmpty()} · ${tracks.size} songs",
                color = AppColors.textDim, overflow = TextOverflow.Ellipsis, maxLines = 1,
                style = MaterialTheme.typography.bodySmall)
        }
    }
}
