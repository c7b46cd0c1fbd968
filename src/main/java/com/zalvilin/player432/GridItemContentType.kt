/*
 * Maps a grid index to the content type computed for the item at that index.
 */
package com.zalvilin.player432

class GridItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
