package com.zalvilin.player432

// Default per-item lambda of the lazy list's `items`: always null.
private object NullItemKey : (Any?) -> Any? {
    /**
     * A null key leaves each item keyed by its position.
     */
    override fun invoke(item: Any?) = null
}
