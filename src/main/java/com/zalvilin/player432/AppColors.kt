package com.zalvilin.player432

import androidx.compose.ui.graphics.Color

/** Dark palette used across the app. */
object AppColors {
    /**
     * ARGB hex values. The FF alpha makes every colour fully opaque.
     */
    val Bg = Color(0xFF060807)
    val Surface = Color(0xFF101413)
    val Surface2 = Color(0xFF171D1B)
    val Lime = Color(0xFFB6FF2E)
    val BoltGreen = Color(0xFF39FF6A)
    val Orange = Color(0xFFFF5C00)
    val TextDim = Color(0xFF9AA5A0)
    val ZenTeal = Color(0xFF2DD4BF)
    val SliderTrack = Color(0xFF2C3733)
    val Outline = Color(0xFF3A4641)
}
