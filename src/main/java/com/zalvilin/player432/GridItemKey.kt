/*
 * Looks up the item at an index and returns its key from the key function.
 */
package com.zalvilin.player432

class GridItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
