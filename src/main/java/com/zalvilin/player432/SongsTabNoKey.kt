/*
 * Key function that returns null for any item it is given.
 */
package com.zalvilin.player432

object SongsTabNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
