/*
 * Renders one row of a lazy track list and is passed where a composable item lambda taking a scope
 * and an index is expected. Each row shows a track whose tap plays the whole `tracks` list from
 * that track, plus a remove button when a removal callback is given.
 */
package com.zalvilin.player432

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/** Content lambda for a single track row in a [LazyItemScope] list. */
class TrackListItemContent(
    private val items: List<Track>,
    private val onRemoveFromList: ((Track) -> Unit)?,
    private val state: PlayerState,
    private val tracks: List<Track>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must lie within `items`, or this lookup throws.
        val track = items[index]
        if (onRemoveFromList != null) {
            // Track row takes the remaining width, followed by a remove button
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight 1f gives the row all width not taken by the button, keeping the button at
                // the end.
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // The start position is found in `tracks`, not `items`; for `tracks` [A, B, C]
                    // and track B it calls `playTracks(tracks, 1)`.
                    val onTapFn = remember(state, tracks, track) { { state.playTracks(tracks, tracks.indexOf(track)) } }
                    TrackRow(track, state, onTapFn)
                }
                // Keyed on the callback and track, so the lambda is rebuilt only when either
                // changes.
                val onRemoveFn = remember(onRemoveFromList, track) { { onRemoveFromList(track) } }
                IconButton(onClick = onRemoveFn) {
                    Icon(Icons.Filled.Clear, contentDescription = "Remove from list")
                }
            }
        } else {
            val onTapFn = remember(state, tracks, track) { { state.playTracks(tracks, tracks.indexOf(track)) } }
            TrackRow(track, state, onTapFn)
        }
    }
}
