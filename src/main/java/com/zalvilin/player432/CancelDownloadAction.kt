/*
 * Zero-argument callback that cancels its one DownloadItem through DownloadQueue when invoked.
 */
package com.zalvilin.player432

    internal class CancelDownloadAction(private val item: DownloadItem) : () -> Unit {
        override fun invoke() {
            DownloadQueue.cancel(item)
        }
    }
