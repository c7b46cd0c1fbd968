/*
 * Immutable value holding a frequency in hertz together with a name.
 */
package com.zalvilin.player432

data class FreqPreset(val hz: Double, val name: String)
