/*
 * Draws the songs-list row at an index through TrackRow. Its click handler is remembered per state
 * and track, so recomposition reuses it.
 */
package com.zalvilin.player432

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class SongsTabItemContent(private val items: List<Track>, private val state: PlayerState) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val track: Track = items[index]
        val onClick: () -> Unit = remember(state, track) {
            SongsTabPlayTrackAction(state, track)
        }
        TrackRow(track, state, onClick)
    }
}
