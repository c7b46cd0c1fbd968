/*
 * Adapts a per-item content-type function into a lookup by index over items.
 */
package com.zalvilin.player432

private class ArtistItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
