/*
 * Adapts a per-item span lambda to the (scope, index) form the class implements. It looks up
 * items[index] and calls the lambda with the given scope as its receiver.
 */
package com.zalvilin.player432

class AmbiencePanelSpan(
    private val span: androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope.(item: Pair<String, Pair<String, String>>) -> androidx.compose.foundation.lazy.grid.GridItemSpan,
    private val items: List<Pair<String, Pair<String, String>>>
) : (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Int) -> androidx.compose.foundation.lazy.grid.GridItemSpan {
    override fun invoke(
        scope: androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope,
        index: Int
    ): androidx.compose.foundation.lazy.grid.GridItemSpan = span(scope, items[index])
}
