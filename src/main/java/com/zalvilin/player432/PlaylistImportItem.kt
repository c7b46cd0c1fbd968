/*
 * Renders one lazy-list row as a text button that passes a fixed list of MIME types to a launcher
 * supplied by the caller. The picked Uri comes back through that launcher's own callback, not
 * here. The shared `importing` flag both disables the button and swaps its label, so the row
 * follows an import's start and end.
 */
package com.zalvilin.player432

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlaylistAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// The "Import playlist file (.m3u / .pls)" item in PlaylistsTab. Opens
// the document picker for the common M3U/PLS MIME types; disabled while
// an import is running.
internal class PlaylistImportItem(
    private val importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val importing: MutableState<Boolean>
) {
    /**
     * Declared as an extension on LazyItemScope, so it can only be called from inside a lazy-list
     * item block.
     */
    @Composable
    @Suppress("unused")
    fun LazyItemScope.Content() {
        // The picker offers files matching any listed type, including every plain-text file.
        TextButton(
            onClick = {
                importLauncher.launch(
                    arrayOf(
                        "audio/x-mpegurl",
                        "application/vnd.apple.mpegurl",
                        "audio/mpegurl",
                        "audio/x-scpls",
                        "text/plain"
                    )
                )
            },
            modifier = Modifier.padding(horizontal = 8.dp),
            enabled = !importing.value
        ) {
            // The content description is null because the Text beside the icon already labels the
            // button.
            Icon(Icons.Filled.PlaylistAdd, contentDescription = null)
            Spacer(Modifier.width(6.dp))
            Text(
                if (importing.value) "Importing…"
                else "Import playlist file (.m3u / .pls)"
            )
        }
    }
}
