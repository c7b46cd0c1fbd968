package com.zalvilin.player432

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * Loads images from assets, caching results.
 * Returns null when the file is missing or fails to decode.
 */
object AssetArtCache {
    private val cache = LinkedHashMap<String, ImageBitmap?>()

    fun load(context: Context, path: String): ImageBitmap? {
        // containsKey separates a cached null from an uncached path, so a missing or undecodable
        // asset is attempted only once.
        if (cache.containsKey(path)) return cache[path]
        val bmp = runCatching {
            context.assets.open(path).use { stream ->
                BitmapFactory.decodeStream(stream)?.asImageBitmap()
            }
        }.getOrNull()
        cache[path] = bmp
        return bmp
    }
}
