/*
 * Collects the sessions screen's group headers, row gap and explanatory notes as composable lambda
 * values in one object. Each header passes a fixed label to GroupHeader, and each note draws
 * dimmed bodySmall text. The receiver type of each value decides where it can be placed: the gap
 * goes inside a Row, musicHeader can go anywhere, and the rest serve only as lazy list item
 * content.
 */
package com.zalvilin.player432

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Capture-free composable lambdas shared by the sessions screen.
object SessionsScreenItems {
    /**
     * Fixed 10 dp horizontal gap for use inside a Row. It captures nothing, so one instance is
     * reused on every recomposition.
     */
    internal val rowGap: @Composable RowScope.() -> Unit = {
        Spacer(
            Modifier.width(
                10.dp
            )
        )
    }
    /**
     * Header for the music group. Unlike the headers below, it has no LazyItemScope receiver, so
     * it can be placed outside a lazy list.
     */
    internal val musicHeader: @Composable () -> Unit = {
        GroupHeader("MUSIC · layered into the same tuning")
    }
    /**
     * Header for the MATRIX group. Its LazyItemScope receiver means it can only be passed where a
     * lazy list expects item content.
     */
    internal val matrixHeader: @Composable LazyItemScope.() -> Unit = {
        GroupHeader("MATRIX · built-in frequency map")
    }
    /**
     * Header for the MY FILES group. It has the same LazyItemScope receiver as the other list
     * headers, so it is placed the same way.
     */
    internal val myFilesHeader: @Composable LazyItemScope.() -> Unit = {
        GroupHeader("MY FILES · local session files (MP3 binaural / beat / ambient loops)")
    }
    /**
     * Placeholder text telling the user how to make an MP3 appear in the MY FILES group.
     */
    internal val noFilesNote: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "No MP3 yet — export one from the Player, or place your own tone/music .mp3 beside the player-432.mp3 files in app storage (Music/432 Player) to see it here.",
            color = AppColors.textDim,
            style = MaterialTheme.typography.bodySmall
        )
    }
    /**
     * Header for the NOISE group. Like the others it is a plain string literal, so changing the
     * label touches nothing else.
     */
    internal val noiseHeader: @Composable LazyItemScope.() -> Unit = {
        GroupHeader("NOISE · synthesized colored noise (pure Kotlin — works live or bake a file)")
    }
    /**
     * Closing note of the list. The trailing 24 dp spacer leaves room below the last item.
     */
    internal val closingNote: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Ambience blends under the session — set it above and ride both volumes in the player card.",
            color = AppColors.textDim,
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(Modifier.height(24.dp))
    }
}
