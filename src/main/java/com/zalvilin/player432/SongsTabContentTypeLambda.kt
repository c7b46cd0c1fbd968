/*
 * Maps a list index to the content type of the track at that index.
 */
package com.zalvilin.player432

class SongsTabContentTypeLambda(private val contentType: Function1<Track, Any?>, private val  items: List<Track>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
