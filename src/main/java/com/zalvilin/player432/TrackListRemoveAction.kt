/*
 * Hands this track to the given removal callback each time it is invoked.
 */
package com.zalvilin.player432

internal class TrackListRemoveAction(
    private val onRemoveFromList: (Track) -> Unit,
    private val track: Track
) : () -> Unit {
    override fun invoke() {
        onRemoveFromList.invoke(track)
    }
}
