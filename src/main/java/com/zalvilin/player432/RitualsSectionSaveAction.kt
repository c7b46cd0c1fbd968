/*
 * Provides the "Save" button that stores a ritual under the typed name and then closes the save
 * input.
 */
package com.zalvilin.player432

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun SaveAction(context: Context, nameText: MutableState<String>, showSave: MutableState<Boolean>) {
    // Saving reads nameText before it is cleared, so the stored name is the typed one.
    TextButton(
        onClick = {
            AppStore.saveRitual(context, nameText.value)
            nameText.value = ""
            showSave.value = false
        },
        content = { Text("Save") },
    )
}
