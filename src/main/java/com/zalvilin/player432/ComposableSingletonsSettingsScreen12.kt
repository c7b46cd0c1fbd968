package com.zalvilin.player432

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$SettingsScreenKt$12` {
    /**
     * Card titled "Bedtime" that wraps the shared lambda7 body.
     */
    val lambda8: @Composable LazyItemScope.() -> Unit = {
        SettingsCard("Bedtime", `ComposableSingletons$SettingsScreenKt$11`.lambda7)
    }
}
