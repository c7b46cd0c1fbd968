/*
 * Renders the downloader part of a settings card from state held on YtDownloader: a status line, a
 * note on the pinned extractor version, a version button and, only after a failed setup, a retry
 * button. The version button runs YtDownloader.update in the injected scope and writes the text it
 * returns into playerState.message, so the result reaches the user through the shared player state
 * rather than this card.
 */
package com.zalvilin.player432

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ExtractorCardContent(
    private val scope: CoroutineScope,
    private val playerState: PlayerState,
    private val context: Context
) {
    @Composable
    operator fun invoke(settingsCard: ColumnScope) {
        Text(
            YtDownloader.statusText,
            color = AppColors.textDim, style = MaterialTheme.typography.bodySmall
        )
        Spacer(Modifier.height(6.dp))
        Text(
            "The extractor (yt-dlp ${YtDownloader.PINNED_YTDLP}) is pinned to the newest version " +
                "that runs on this app's engine — it used to update itself and " +
                "broke. Extractor refreshes now ship with 432 Player app updates.",
            color = AppColors.textDim, style = MaterialTheme.typography.bodySmall
        )
        Spacer(Modifier.height(12.dp))
        // Clicks are ignored until initState is READY; the update result replaces whatever message
        // playerState held before.
        PrimaryButton(
            "About the extractor version",
            onClick = {
                scope.launch { playerState.message = YtDownloader.update(context) }
            },
            enabled = YtDownloader.initState == YtDownloader.InitState.READY
        )
        // Only the ERROR state offers a retry, and initAsync is called straight from the click
        // rather than launched in scope.
        if (YtDownloader.initState == YtDownloader.InitState.ERROR) {
            Spacer(Modifier.height(8.dp))
            SecondaryButton("Retry downloader setup", onClick = {
                YtDownloader.initAsync(context)
            })
        }
    }
}
