/*
 * Maps a list index to the key of the item at that index.
 */
package com.zalvilin.player432

class DownloadsScreenItemKey(
    private val key: (YtResult) -> Any,
    private val items: List<YtResult>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
