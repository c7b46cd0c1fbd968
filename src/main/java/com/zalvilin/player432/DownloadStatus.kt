/*
 * Lifecycle states of a download; QUEUED and DOWNLOADING count as active.
 */
package com.zalvilin.player432

enum class DownloadStatus { QUEUED, DOWNLOADING, DONE, ERROR, CANCELLED }
