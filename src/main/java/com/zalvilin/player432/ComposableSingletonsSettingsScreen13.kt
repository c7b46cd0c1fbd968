package com.zalvilin.player432

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$SettingsScreenKt$13` {
    /**
     * Renders only WakeCard. The ColumnScope receiver lets it serve as a card's column content.
     */
    val lambda9: @Composable ColumnScope.() -> Unit = {
        WakeCard()
    }
}
