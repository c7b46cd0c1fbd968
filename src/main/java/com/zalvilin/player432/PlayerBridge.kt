/*
 * Shares the service's current player with other code, or null.
 */
package com.zalvilin.player432

import androidx.media3.exoplayer.ExoPlayer

object PlayerBridge {
    @Volatile var player: ExoPlayer? = null
}
