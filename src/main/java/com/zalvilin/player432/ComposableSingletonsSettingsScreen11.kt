package com.zalvilin.player432

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$SettingsScreenKt$11` {
    /**
     * Renders only BedtimeCard. The ColumnScope receiver lets it serve as a card's column content.
     */
    val lambda7: @Composable ColumnScope.() -> Unit = {
        BedtimeCard()
    }
}
