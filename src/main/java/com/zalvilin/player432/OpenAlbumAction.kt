package com.zalvilin.player432

/* synthetic */ class OpenAlbumAction(
    private val onOpenAlbum: (String) -> Unit,
    private val album: String,
) : () -> Unit {
    override fun invoke() {
        open()
    }

    /**
     * Always opens the album captured at construction, however often it is invoked.
     */
    fun open() {
        onOpenAlbum(album)
    }
}
