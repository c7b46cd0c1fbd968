/*
 * Maps an index to a content type by applying the lambda to items[index].
 */
package com.zalvilin.player432

class FrequenciesScreenContentType(
    private val contentType: (item: CategoryPreset) -> Any?,
    private val items: List<CategoryPreset>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
