package com.zalvilin.player432

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/* synthetic */ class ExternalSyntheticLambda20(
    private val function: (Any?) -> Any?,
    private val context: Context,
    private val state: MutableState<*>,
    private val launcher: ManagedActivityResultLauncher<*, *>,
    private val secondState: MutableState<*>,
    private val thirdState: MutableState<*>,
    private val scope: CoroutineScope,
    private val playerState: PlayerState,
) : (Any?) -> Any? {
    /**
     * Forwards the captured screen state to libraryScreensLazyList along with the list scope it
     * receives. A null argument fails at the !! before anything renders.
     */
    override fun invoke(p1: Any?): Any? {
        return libraryScreensLazyList(
            function,
            context,
            state,
            launcher,
            secondState,
            thirdState,
            scope,
            playerState,
            (p1 as LazyListScope?)!!
        )
    }
}
