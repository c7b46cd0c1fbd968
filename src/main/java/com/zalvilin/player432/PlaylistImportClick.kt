/*
 * Builds a no-argument click callback. It raises the shared `importing` flag, runs the import on
 * the IO dispatcher inside the given scope, and turns the result or any exception into a one-line
 * summary in `state.message` before lowering the flag.
 */
package com.zalvilin.player432

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// "Import" click for a playlist file found on the device. Imports it
// against the loaded tracks via `PlaylistImport.importFromUri`, passing
// the file's relative path.
internal class PlaylistImportClick(
    private val scope: CoroutineScope,
    private val importing: MutableState<Boolean>,
    private val state: PlayerState,
    private val found: PlaylistImport.Found,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        // The flag is set synchronously, before the coroutine is launched, so the busy state shows
        // at once.
        importing.value = true
        scope.launch {
            val msg = try {
                val result = withContext(Dispatchers.IO) {
                    PlaylistImport.importFromUri(
                        context, found.uri, state.tracks, found.relativePath
                    )
                }
                "Imported '${result.playlistName}' — ${result.matched} of " +
                    "${result.total} songs found on this phone"
            } catch (e: Exception) {
                // Any Exception ends up here. The user sees only the file name, and the cause goes
                // to the log.
                Log.e("PlaylistImport", "device import failed", e)
                "Couldn't read '${found.name}' — try the file picker instead."
            }
            state.message = msg
            importing.value = false
        }
    }
}
