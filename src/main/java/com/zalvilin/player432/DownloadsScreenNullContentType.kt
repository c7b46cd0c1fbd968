/*
 * A content-type function that returns null for any item, so no item gets a type of its own.
 */
package com.zalvilin.player432

object DownloadsScreenNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
