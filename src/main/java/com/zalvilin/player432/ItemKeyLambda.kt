/*
 * Maps a list index to the key its function gives that item.
 */
package com.zalvilin.player432

class ItemKeyLambda(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
