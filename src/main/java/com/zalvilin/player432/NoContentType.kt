/*
 * Content-type function that ignores its item and always returns null.
 */
package com.zalvilin.player432

private object NoContentType : (Any?) -> Nothing? {

    override fun invoke(item: Any?): Nothing? = null
}
