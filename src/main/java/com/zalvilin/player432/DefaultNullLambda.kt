package com.zalvilin.player432

import kotlin.jvm.internal.Lambda

/**
 * One shared instance that returns null for every input, including null.
 */
object DefaultNullLambda : Lambda<Void?>(1), Function1<Any?, Void?> {
    override fun invoke(it: Any?): Void? = null
}
