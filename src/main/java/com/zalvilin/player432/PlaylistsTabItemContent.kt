/*
 * Draws one row of the found-playlists list: a decorative icon, the playlist name and an Import
 * button. The list calls it per index. Every row reads the same importing flag, so one running
 * import disables all the buttons, and a click runs a PlaylistImportClick built from the row's
 * playlist.
 */
package com.zalvilin.player432

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

class PlaylistsTabItemContent(
    private val items: List<PlaylistImport.Found>,
    private val scope: CoroutineScope,
    private val state: PlayerState,
    private val context: Context,
    private val importing: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // Throws if index is outside items.
        val pl: PlaylistImport.Found = items[index]
        Row(
            modifier = Modifier.fillMaxWidth()
                .padding(start = 16.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.LibraryMusic, contentDescription = null, tint = AppColors.textDim)
            Spacer(Modifier.width(12.dp))
            // Weight 1 gives the name whatever width is left beside the icon and button, so a long
            // name is ellipsized instead of pushing the button off.
            Text(
                pl.name,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The button stays disabled while an import is running
            val enabled = !importing.value
            // The handler is rebuilt only when scope, state, context or the playlist changes.
            // Importing is not a key, so toggling it keeps the same handler.
            val onImport: () -> Unit = remember(scope, state, context, pl) {
                PlaylistImportClick(scope, importing, state, pl, context)
            }
            TextButton(onClick = onImport, enabled = enabled) {
                Text("Import")
            }
        }
    }
}
