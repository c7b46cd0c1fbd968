/*
 * Bundles a list of YtResult items with a playlist flag, a total available count and a truncation
 * flag.
 */
package com.zalvilin.player432

data class ExpandResult(
    val items: List<YtResult>,
    val isPlaylist: Boolean,
    val totalAvailable: Int,
    val truncated: Boolean,
)
