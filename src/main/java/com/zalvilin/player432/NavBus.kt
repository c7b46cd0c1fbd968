/*
 * Keeps app-wide navigation in Compose snapshot state, so composables that read these values
 * recompose whenever any code assigns them.
 */
package com.zalvilin.player432

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** App-wide navigation state: the selected tab, the Now Playing overlay and a link shared in. */
object NavBus {
    var tab by mutableStateOf(AppTab.LIBRARY)
    var showNowPlaying by mutableStateOf(false)
    var sharedUrl by mutableStateOf<String?>(null)
}
