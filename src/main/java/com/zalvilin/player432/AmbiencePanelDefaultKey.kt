/*
 * Key function that always returns null, whatever item it receives.
 */
package com.zalvilin.player432

object AmbiencePanelDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
