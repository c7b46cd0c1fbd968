/*
 * Adds a search result's url, title, uploader and thumbnail to DownloadQueue; if enqueue returns
 * false, writes an "already in your queue" notice instead.
 */
package com.zalvilin.player432

import android.content.Context

import androidx.compose.runtime.MutableState

    internal class EnqueueAction(private val result: YtResult, private val context: Context, private val noticeText: MutableState<String>) :
        Function0<Unit> {
        override fun invoke() {
            if (!DownloadQueue.enqueue(context, result.url, result.title, result.uploader, result.thumbnail))
                noticeText.value = "Already in your queue: ${result.title}"
        }
    }
