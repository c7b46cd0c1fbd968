/*
 * Applies contentType to items[index]; an index outside items throws.
 */
package com.zalvilin.player432

class ItemContentTypeAt(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
