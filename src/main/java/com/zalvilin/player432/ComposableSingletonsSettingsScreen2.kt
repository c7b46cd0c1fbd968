package com.zalvilin.player432

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$SettingsScreenKt$2` {
    /**
     * Card titled "Wake up" that wraps the shared lambda9 body.
     */
    val lambda10: @Composable LazyItemScope.() -> Unit = {
        SettingsCard("Wake up", `ComposableSingletons$SettingsScreenKt$13`.lambda9)
    }
}
