/*
 * Turns a per-item content-type lambda into an index-based one by looking up items[index].
 */
package com.zalvilin.player432

class AmbiencePanelContentType(
    private val contentType: (item: Pair<String, Pair<String, String>>) -> Any?,
    private val items: List<Pair<String, Pair<String, String>>>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
