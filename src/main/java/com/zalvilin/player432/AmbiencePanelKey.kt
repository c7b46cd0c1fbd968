/*
 * Turns a per-item key lambda into an index-based one by looking up items[index].
 */
package com.zalvilin.player432

class AmbiencePanelKey(
    private val key: (item: Pair<String, Pair<String, String>>) -> Any?,
    private val items: List<Pair<String, Pair<String, String>>>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
