/*
 * Maps a list index to the key of the track at that index.
 */
package com.zalvilin.player432

class TrackListKeyLambda(private val key: Function1<Track, Any>, private val  items: List<Track>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
