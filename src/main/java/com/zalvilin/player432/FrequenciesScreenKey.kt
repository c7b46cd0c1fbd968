/*
 * Maps an index to a key by applying the lambda to items[index].
 */
package com.zalvilin.player432

class FrequenciesScreenKey(
    private val key: (item: CategoryPreset) -> Any?,
    private val items: List<CategoryPreset>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
