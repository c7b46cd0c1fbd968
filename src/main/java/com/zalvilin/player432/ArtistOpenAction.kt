/*
 * Binds an artist name to a callback so it can run without arguments.
 */
package com.zalvilin.player432

internal class ArtistOpenAction(
    private val onOpen: (String) -> Unit,
    private val artist: String,
) : () -> Unit {

    override fun invoke() {
        onOpen(artist)
    }
}
