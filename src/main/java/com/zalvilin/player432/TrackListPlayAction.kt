/*
 * Plays the given tracks, starting at the first position that equals this track.
 */
package com.zalvilin.player432

internal class TrackListPlayAction(
    private val state: PlayerState,
    private val tracks: List<Track>,
    private val track: Track
) : () -> Unit {
    override fun invoke() {
        state.playTracks(tracks, tracks.indexOf(track))
    }
}
