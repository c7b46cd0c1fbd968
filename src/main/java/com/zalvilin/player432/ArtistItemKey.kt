/*
 * Turns a per-item key function into a key lookup by index over items.
 */
package com.zalvilin.player432

private class ArtistItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
