package com.zalvilin.player432

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Result handler for an M3U/PLS file chosen in the document picker:
// imports it against the currently-loaded library and shows a summary
// message.
internal suspend fun importPickedPlaylist(
    state: PlayerState,
    context: Context,
    uri: Uri,
    importing: MutableState<Boolean>
) {
    // Success and failure both yield a message, so importing is always cleared afterwards.
    val msg = try {
        val result = withContext(Dispatchers.IO) {
            // No relative path is passed here, unlike the on-device import.
            PlaylistImport.importFromUri(context, uri, state.tracks)
        }
        "Imported '${result.playlistName}' — ${result.matched} of " +
            "${result.total} songs found on this phone"
    } catch (e: Exception) {
        Log.e("PlaylistImport", "picker import failed", e)
        "Couldn't import that file — pick a .m3u, .m3u8 or .pls playlist."
    }
    state.message = msg
    importing.value = false
}
