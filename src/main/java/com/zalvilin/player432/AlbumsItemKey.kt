/*
 * Maps an index to whatever the key function returns for that item.
 */
package com.zalvilin.player432

class AlbumsItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
