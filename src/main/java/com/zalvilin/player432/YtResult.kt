/*
 * Immutable record of an item's id, title, uploader, duration, thumbnail and url.
 */
package com.zalvilin.player432

data class YtResult(
    val id: String,
    val title: String,
    val uploader: String,
    val durationSec: Int,
    val thumbnail: String?,
    val url: String
)
