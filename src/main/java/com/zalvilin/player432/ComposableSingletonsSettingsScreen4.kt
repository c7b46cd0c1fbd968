package com.zalvilin.player432

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$SettingsScreenKt$4` {
    /**
     * Card titled "About" that wraps the shared lambda11 body.
     */
    val lambda12: @Composable LazyItemScope.() -> Unit = {
        SettingsCard("About", `ComposableSingletons$SettingsScreenKt$3`.lambda11)
    }
}
