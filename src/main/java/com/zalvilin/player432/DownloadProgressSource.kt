/*
 * Callback that reads the item's progress again on each call rather than caching it.
 */
package com.zalvilin.player432

internal class DownloadProgressSource(private val item: DownloadItem) : () -> Float {
    override fun invoke(): Float {
        return item.progress
    }
}
