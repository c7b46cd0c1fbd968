/*
 * Runs a search for q and stores the results, reporting a no-results or failure message in
 * errorText. It clears busy in finally but never sets it.
 */
package com.zalvilin.player432

import androidx.compose.runtime.MutableState

suspend fun runSearch(
    q: String,
    results: MutableState<List<YtResult>>,
    errorText: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        results.value = YtDownloader.search(q)
        if (results.value.isEmpty()) errorText.value = "No results for \"$q\"."
    } catch (e: Exception) {
        errorText.value = YtDownloader.humanMessage(
            e,
            "Search hit a snag — check your connection and try again.",
        )
    } finally { busy.value = false }
}
