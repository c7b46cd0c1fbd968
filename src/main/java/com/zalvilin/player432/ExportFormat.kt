/*
 * Pairs each export format with its file extension and MIME type string.
 */
package com.zalvilin.player432

enum class ExportFormat(val extension: String, val mime: String) {
    M4A("m4a", "audio/mp4"),
    WAV("wav", "audio/x-wav"),
}
