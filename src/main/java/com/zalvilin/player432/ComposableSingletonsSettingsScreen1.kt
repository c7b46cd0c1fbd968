package com.zalvilin.player432

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Settings screen title.
internal object `ComposableSingletons$SettingsScreenKt$1` {
    /**
     * Title item of the settings list. The 12 dp spacer sets the gap to whichever item follows it.
     */
    val lambda1: @Composable LazyItemScope.() -> Unit = {
        val headlineSmall: TextStyle = MaterialTheme.typography.headlineSmall
        Text(text = "Settings", fontWeight = FontWeight.Black, style = headlineSmall)
        Spacer(Modifier.height(12.dp))
    }
}
