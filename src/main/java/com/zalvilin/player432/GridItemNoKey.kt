package com.zalvilin.player432

/* synthetic */ object GridItemNoKey : (Any?) -> Void? {
    /**
     * Ignores its argument and returns null for every grid item.
     */
    override fun invoke(p0: Any?): Void? = null
}
