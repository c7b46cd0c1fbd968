package com.zalvilin.player432

/* synthetic */ object AlbumsItemNoKey : (Any?) -> Void? {
    /**
     * Ignores its argument and returns null for every item.
     */
    override fun invoke(p0: Any?): Void? = null
}
