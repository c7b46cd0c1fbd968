/*
 * Shows the custom picker by setting the shared Compose visibility flag to true.
 */
package com.zalvilin.player432

internal class OpenCustomPickerAction(
    private val showCustomPickerState: androidx.compose.runtime.MutableState<Boolean>
) : Function0<Unit> {
    override operator fun invoke() {
        this.showCustomPickerState.value = true
    }
}
