/*
 * Applies key to items[index], turning a list position into a key.
 */
package com.zalvilin.player432

class ItemKeyAt(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
