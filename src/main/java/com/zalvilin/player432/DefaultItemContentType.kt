/*
 * Content-type lambda that ignores its item and always returns null.
 */
package com.zalvilin.player432

object DefaultItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
