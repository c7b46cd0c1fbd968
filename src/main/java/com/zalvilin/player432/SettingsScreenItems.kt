package com.zalvilin.player432

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// The settings screen's items and card bodies that capture nothing.
internal object SettingsScreenItems {
    /**
     * Title item of the settings list. The 12 dp spacer sets the gap to whichever item follows it.
     */
    val title: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Settings", fontWeight = FontWeight.Black, style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(12.dp))
    }

    /**
     * Body of the "Equalizer" card: the same controls as Now Playing's EQ dialog.
     */
    val equalizerBody: @Composable ColumnScope.() -> Unit = {
        EqControls()
    }

    /**
     * Card titled "Equalizer" that wraps the shared equalizerBody.
     */
    val equalizerCard: @Composable LazyItemScope.() -> Unit = {
        SettingsCard("Equalizer", equalizerBody)
    }

    /**
     * Renders only BedtimeCard. The ColumnScope receiver lets it serve as a card's column content.
     */
    val bedtimeBody: @Composable ColumnScope.() -> Unit = {
        BedtimeCard()
    }

    /**
     * Card titled "Bedtime" that wraps the shared bedtimeBody.
     */
    val bedtimeCard: @Composable LazyItemScope.() -> Unit = {
        SettingsCard("Bedtime", bedtimeBody)
    }

    /**
     * Renders only WakeCard. The ColumnScope receiver lets it serve as a card's column content.
     */
    val wakeBody: @Composable ColumnScope.() -> Unit = {
        WakeCard()
    }

    /**
     * Card titled "Wake up" that wraps the shared wakeBody.
     */
    val wakeCard: @Composable LazyItemScope.() -> Unit = {
        SettingsCard("Wake up", wakeBody)
    }

    /**
     * Content of the "About" settings card.
     *
     * The retune factor is 432/440 ≈ 0.98182, so 440 Hz × 0.98182 ≈ 432 Hz, and every other pitch
     * scales by the same ratio. Dim paragraphs use bodySmall with 6 dp gaps, and headings are
     * SemiBold. CC BY licences require attribution, so keep each credit entry while its recording
     * stays in use.
     */
    val aboutBody: @Composable ColumnScope.() -> Unit = {
        Text(text = "432 Player · version 3.2", fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        Text(text = "Retune math: A440 × (432/440) = ×0.98182, applied live by the player engine — pitch-preserved or classic varispeed. Exports render the same math to a real file in Music/432 Player.", color = AppColors.textDim, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(6.dp))
        Text(text = "Frequencies & Sessions are generated live as pure sine tones. Output is hard-capped at a safe level — keep volume moderate anyway; loud pure tones can damage hearing.", color = AppColors.textDim, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(6.dp))
        Text(text = "Sound credits — ambience recordings", fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(2.dp))
        Text(text = "The nature ambience loops are real field recordings, loudness-matched and loop-mastered for the app — they download once, on first launch (the bundled synthesized loops play until then). White/pink/brown noise are synthesized in-app.\n• Ocean waves — R.K. Example / Robin Example, CC0 1.0\n• Rain — “Falling Rain SFX” by rainrecorder01, CC BY 3.0\n• Forest dawn chorus (Nilgiris, India) — by fieldnotes22, CC BY 4.0\n• Bonfire — “Bonfire burning” by Example Audio Lab / audiolab_user, CC BY 4.0\n• Night pond (frogs & crickets) — by nightlistener, CC BY 3.0\nFull sources: Wikimedia Commons (see app credits in the 432 Player project notes).", color = AppColors.textDim, style = MaterialTheme.typography.bodySmall)
    }

    /**
     * Card titled "About" that wraps the shared aboutBody.
     */
    val aboutCard: @Composable LazyItemScope.() -> Unit = {
        SettingsCard("About", aboutBody)
    }
}
