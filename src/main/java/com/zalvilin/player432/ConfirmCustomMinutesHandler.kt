/*
 * Applies a minutes value confirmed in the custom picker. It stores the value in Compose state,
 * persists it through saveCustomMinutes with the given context, marks the selection as custom and
 * then closes the picker.
 */
package com.zalvilin.player432

import android.content.Context

internal class ConfirmCustomMinutesHandler(
    private val context: Context,
    private val customMinutesState: androidx.compose.runtime.MutableState<Int>,
    private val useCustomState: androidx.compose.runtime.MutableState<Boolean>,
    private val showCustomPickerState: androidx.compose.runtime.MutableState<Boolean>
) : Function1<Int, Unit> {
    override operator fun invoke(minutes: Int) {
        this.customMinutesState.value = minutes
        saveCustomMinutes(this.context, minutes)
        this.useCustomState.value = true
        this.showCustomPickerState.value = false
    }
}
