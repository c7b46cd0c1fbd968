/*
 * Singleton function that returns null for any argument it gets.
 */
package com.zalvilin.player432

object DefaultNullLambda : Function1<Any?, Void?> {
    override fun invoke(it: Any?): Void? = null
}
