package com.zalvilin.player432

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Content of the "About" settings card.
internal object `ComposableSingletons$SettingsScreenKt$3` {
    /**
     * The retune factor is 432/440 ≈ 0.98182, so 440 Hz × 0.98182 ≈ 432 Hz, and every other pitch
     * scales by the same ratio. Dim paragraphs use bodySmall with 6 dp gaps, and headings are
     * SemiBold. CC BY licences require attribution, so keep each credit entry while its recording
     * stays in use.
     */
    val lambda11: @Composable ColumnScope.() -> Unit = {
        Text(text = "432 Player · version 3.2", fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        val bodySmall: TextStyle = MaterialTheme.typography.bodySmall
        Text(text = "Retune math: A440 × (432/440) = ×0.98182, applied live by the player engine — pitch-preserved or classic varispeed. Exports render the same math to a real file in Music/432 Player.", color = AppColors.textDim, style = bodySmall)
        Spacer(Modifier.height(6.dp))
        val bodySmall2: TextStyle = MaterialTheme.typography.bodySmall
        Text(text = "Frequencies & Sessions are generated live as pure sine tones. Output is hard-capped at a safe level — keep volume moderate anyway; loud pure tones can damage hearing.", color = AppColors.textDim, style = bodySmall2)
        Spacer(Modifier.height(6.dp))
        Text(text = "Sound credits — ambience recordings", fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(2.dp))
        val bodySmall3: TextStyle = MaterialTheme.typography.bodySmall
        Text(text = "The nature ambience loops are real field recordings, loudness-matched and loop-mastered for the app — they download once, on first launch (the bundled synthesized loops play until then). White/pink/brown noise are synthesized in-app.\n• Ocean waves — R.K. Example / Robin Example, CC0 1.0\n• Rain — “Falling Rain SFX” by rainrecorder01, CC BY 3.0\n• Forest dawn chorus (Nilgiris, India) — by fieldnotes22, CC BY 4.0\n• Bonfire — “Bonfire burning” by Example Audio Lab / audiolab_user, CC BY 4.0\n• Night pond (frogs & crickets) — by nightlistener, CC BY 3.0\nFull sources: Wikimedia Commons (see app credits in the 432 Player project notes).", color = AppColors.textDim, style = bodySmall3)
    }
}
