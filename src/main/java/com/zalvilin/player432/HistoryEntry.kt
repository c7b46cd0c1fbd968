/*
 * Records a played track's id and a Long timestamp in milliseconds.
 */
package com.zalvilin.player432

data class HistoryEntry(
    val trackId: Long,
    val playedAtMs: Long,
)
