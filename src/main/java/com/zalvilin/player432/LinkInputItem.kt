/*
 * Renders a list item with a section title, then a row holding a single-line link field and a
 * button. Pressing the button trims the field text, marks the form busy and clears the error. A
 * coroutine then expands the link into items, enqueues each one, posts a notice and clears the
 * field. Any exception becomes a readable error message instead. All state is the caller's hoisted
 * MutableState, so the caller sees every change.
 */
package com.zalvilin.player432

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Link field with a "Get MP3" button; the download runs in [scope] while [busy] is set.
@Composable
internal fun LazyItemScope.LinkInputItem(
    scope: CoroutineScope,
    context: Context,
    linkText: MutableState<String>,
    busy: MutableState<Boolean>,
    errorText: MutableState<String?>,
    noticeText: MutableState<String?>,
) {

    fun submitLink() {
        val url = linkText.value.trim()
        // Blank or whitespace-only input returns before touching busy or the error, so the button
        // does nothing on an empty field.
        if (url.isBlank()) return
        busy.value = true
        errorText.value = null
        scope.launch {
            try {
                val exp = YtDownloader.expandUrl(url)
                exp.items.forEach { DownloadQueue.enqueue(context, it.url, it.title, it.uploader, it.thumbnail) }
                // For example, 3 items out of 10 available reads "Queued 3 of 10.".
                noticeText.value = "Queued ${exp.items.size} of ${exp.totalAvailable}."
                // The field is cleared only on success, so a link that failed stays in place for
                // another try.
                linkText.value = ""
            } catch (e: Exception) {
                errorText.value =
                    YtDownloader.humanMessage(
                        e,
                        "Couldn't save that link right now. Try again in a moment.",
                    )
            } finally {
                // The finally block resets busy after success and failure alike.
                busy.value = false
            }
        }
    }

    SectionTitle("Paste a link — video or playlist", Modifier.padding(top = 2.dp))

    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f gives the field all the row width left after the spacer and button.
        OutlinedTextField(
            value = linkText.value,
            onValueChange = { linkText.value = it },
            modifier = Modifier.weight(1f),
            placeholder = { Text("https://youtube.com/...") },
            leadingIcon = { Icon(Icons.Default.PlayArrow, contentDescription = null) },
            singleLine = true,
        )

        Spacer(Modifier.size(8.dp))

        PrimaryButton("Get MP3", onClick = { submitLink() })
    }
}
