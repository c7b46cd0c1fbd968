/*
 * Names an ordered list of track IDs under a string ID.
 */
package com.zalvilin.player432

data class Playlist(val id: String, val name: String, val trackIds: List<Long>)
