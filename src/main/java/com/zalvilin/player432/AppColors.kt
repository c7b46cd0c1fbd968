/*
 * Holds the app's fixed dark palette as Compose Color constants, each in ARGB form with a
 * full-opacity 0xFF alpha byte.
 */
package com.zalvilin.player432

import androidx.compose.ui.graphics.Color

/** Dark palette used across the app. */
object AppColors {
    /**
     * Near-black base; surface and surface2 below step progressively lighter from it.
     */
    val bg = Color(0xFF060807)
    val surface = Color(0xFF101413)
    val surface2 = Color(0xFF171D1B)
    val lime = Color(0xFFB6FF2E)
    val boltGreen = Color(0xFF39FF6A)
    val orange = Color(0xFFFF5C00)
    val textDim = Color(0xFF9AA5A0)
    val zenTeal = Color(0xFF2DD4BF)
    val textPrimary = Color(0xFFE8EFEC)
    val limeSoft = Color(0xFFD4FF8A)
    val orangeGlow = Color(0xFF3A1A08)
    val sliderTrack = Color(0xFF2C3733)
    val outline = Color(0xFF3A4641)
}
