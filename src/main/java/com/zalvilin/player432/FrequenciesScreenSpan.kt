/*
 * Adapts a per-preset span lambda to the (scope, index) signature. It looks up items[index] and
 * invokes the lambda with the given scope as its receiver.
 */
package com.zalvilin.player432

class FrequenciesScreenSpan(
    private val span: androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope.(item: CategoryPreset) -> androidx.compose.foundation.lazy.grid.GridItemSpan,
    private val items: List<CategoryPreset>
) : (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Int) -> androidx.compose.foundation.lazy.grid.GridItemSpan {
    override fun invoke(
        scope: androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope,
        index: Int
    ): androidx.compose.foundation.lazy.grid.GridItemSpan = span(scope, items[index])
}
