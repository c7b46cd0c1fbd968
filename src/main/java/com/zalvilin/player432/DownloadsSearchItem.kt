/*
 * Draws the YouTube search section: a single-line text field bound to searchText and a Search
 * button that launches runSearch in scope with the trimmed query. The four MutableState holders
 * belong to the caller and are shared with the coroutine. Below the row, busy drives a small
 * spinner line and errorText a coloured error line.
 */
package com.zalvilin.player432

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

    internal class DownloadsSearchItem(
        private val scope: CoroutineScope,
        private val searchText: MutableState<String>,
        private val busy: MutableState<Boolean>,
        private val errorText: MutableState<String?>,
        private val results: MutableState<List<YtResult>>
    )  {
        @Composable
        operator fun invoke(
            lazyItemScope: LazyItemScope
        ) {

            SectionTitle("Search YouTube")
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Every keystroke writes straight into searchText, so the field always shows
                // whatever the caller's state holds.
                OutlinedTextField(
                    value = searchText.value,
                    onValueChange = { searchText.value = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Song or artist") },
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                    singleLine = true,
                )
                Spacer(Modifier.size(8.dp))
                // The query is trimmed first, so "  abba " is searched as "abba", and an all-space
                // query returns before busy or errorText change.
                PrimaryButton(
                    label = "Search",
                    onClick = {
                        val q = searchText.value.trim()
                        if (q.isBlank()) return@PrimaryButton
                        busy.value = true
                        errorText.value = null
                        scope.launch {
                            // The coroutine gets the same state holders, so runSearch can update
                            // results, errorText and busy; this click handler never sets busy back
                            // to false itself.
                            runSearch(
                                q = q,
                                results = results,
                                errorText = errorText,
                                busy = busy
                            )
                        }
                    },
                    color = AppColors.orange
                )
            }
            // Reading busy.value and errorText.value during composition makes Compose redraw this
            // item when either changes, so both lines appear and vanish with the state.
            if (busy.value) {
                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = AppColors.lime
                    )
                    Spacer(Modifier.size(8.dp))
                    Text(
                        "Working…",
                        color = AppColors.textDim,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            // Shown only while errorText is non-null; each Search click clears it first, so an old
            // error is not shown next to a new spinner.
            errorText.value?.let {
                Spacer(Modifier.height(8.dp))
                Text(
                    it,
                    color = AppColors.orange,
                    style = MaterialTheme.typography.bodySmall
                )
            }


        }
    }
