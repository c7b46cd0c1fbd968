/*
 * Value holder for one session's settings; carrier, wander flag, default minutes and length
 * choices have defaults.
 */
package com.zalvilin.player432

/**
 * As a data class, equals, hashCode and copy() cover all nine constructor properties.
 */
data class SessionPreset(
    val name: String,
    val art: String,
    val program: String,
    val carrierHz: Double = 200.0,
    val beatStart: Double,
    val beatEnd: Double,
    val wander: Boolean = false,
    val defaultMinutes: Int = 10,
    val lengths: List<Int> = listOf(3, 10, 20, 30)
)
