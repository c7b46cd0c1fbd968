package com.zalvilin.player432

import kotlin.jvm.internal.Lambda

/**
 * Gives null for any input, so all items share one result.
 */
object TrackListNoKey : Lambda<Nothing?>(1), (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
