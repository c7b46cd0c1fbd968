/*
 * Maps a list index to the content type of the item at that index.
 */
package com.zalvilin.player432

class DownloadsScreenItemContentType(
    private val contentType: (YtResult) -> Any?,
    private val items: List<YtResult>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
