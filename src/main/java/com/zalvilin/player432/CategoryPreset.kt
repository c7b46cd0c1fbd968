package com.zalvilin.player432

// A browsable category: display name, art, sublabel, the tone config it plays,
// and an optional ambience name.
data class CategoryPreset(
    val name: String,
    val art: String,
    val sublabel: String,
    val config: ToneConfig,
    val ambience: String?,
)
