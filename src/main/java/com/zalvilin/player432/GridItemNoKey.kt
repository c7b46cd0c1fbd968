/*
 * Ignores its argument and always returns null, whatever item is passed.
 */
package com.zalvilin.player432

object GridItemNoKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
