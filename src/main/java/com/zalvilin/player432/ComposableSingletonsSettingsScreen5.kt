package com.zalvilin.player432

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$SettingsScreenKt$5` {
    /**
     * Body of the "Equalizer" card: the same controls as Now Playing's EQ dialog.
     */
    val lambda5: @Composable ColumnScope.() -> Unit = {
        EqControls()
    }
}
