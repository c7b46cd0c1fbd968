/*
 * Hides the custom picker by setting the shared Compose flag that shows it to false.
 */
package com.zalvilin.player432

internal class CloseCustomPickerAction(
    private val showCustomPickerState: androidx.compose.runtime.MutableState<Boolean>
) : Function0<Unit> {
    override operator fun invoke() {
        this.showCustomPickerState.value = false
    }
}
