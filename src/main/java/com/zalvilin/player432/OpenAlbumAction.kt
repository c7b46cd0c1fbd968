/*
 * Binds an album string to a callback, so calling this object or open passes that string to
 * onOpenAlbum.
 */
package com.zalvilin.player432

class OpenAlbumAction(
    private val onOpenAlbum: (String) -> Unit,
    private val album: String,
) : () -> Unit {
    override fun invoke() {
        open()
    }

    fun open() {
        onOpenAlbum(album)
    }
}
