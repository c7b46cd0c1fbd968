/*
 * Adapts libraryScreensLazyList into a plain one-argument function object, which LibraryScreen
 * casts and hands to LazyColumn as its content. The constructor captures the screen's callbacks
 * and state holders for one composition. Each call to invoke passes them on unchanged, in the same
 * order, with the LazyListScope that LazyColumn supplies.
 */
package com.zalvilin.player432

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class LibraryListContent(
    private val onOpen: (Any?) -> Any?,
    private val context: Context,
    private val tab: MutableState<*>,
    private val importLauncher: ManagedActivityResultLauncher<*, *>,
    private val importing: MutableState<*>,
    private val found: MutableState<*>,
    private val scope: CoroutineScope,
    private val playerState: PlayerState,
) : (Any?) -> Any? {
    /**
     * Forwards the captured screen state to libraryScreensLazyList along with the list scope it
     * receives. A null argument fails at the cast before anything renders.
     */
    override fun invoke(list: Any?): Any? {
        return libraryScreensLazyList(
            onOpen,
            context,
            tab,
            importLauncher,
            importing,
            found,
            scope,
            playerState,
            list as LazyListScope
        )
    }
}
