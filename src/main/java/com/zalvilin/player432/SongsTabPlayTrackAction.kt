/*
 * Plays all tracks in state, starting from the first position equal to this track.
 */
package com.zalvilin.player432

internal class SongsTabPlayTrackAction(
    private val state: PlayerState,
    private val track: Track
) : () -> Unit {
    override fun invoke() {
        state.playTracks(state.tracks, state.tracks.indexOf(track))
    }
}
