package com.zalvilin.player432

import kotlin.jvm.internal.Lambda

/**
 * Gives null for any input, so every item gets the same result.
 */
object SongsTabNoKey : Lambda<Nothing?>(1), (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
