/*
 * Plays the given track list from the first position equal to this track.
 */
package com.zalvilin.player432

internal class TrackListPlayItemAction(
    private val state: PlayerState,
    private val tracks: List<Track>,
    private val track: Track
) : () -> Unit {
    override fun invoke() {
        state.playTracks(tracks, tracks.indexOf(track))
    }
}
