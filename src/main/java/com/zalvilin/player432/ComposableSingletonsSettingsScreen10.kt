package com.zalvilin.player432

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$SettingsScreenKt$10` {
    /**
     * Card titled "Equalizer" that wraps the Equalizer body, lambda5.
     */
    val lambda6: @Composable LazyItemScope.() -> Unit = {
        SettingsCard("Equalizer", `ComposableSingletons$SettingsScreenKt$5`.lambda5)
    }
}
