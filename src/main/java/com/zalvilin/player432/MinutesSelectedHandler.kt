/*
 * Handles a preset duration choice: it stores the minutes and clears the custom flag, so the
 * selection no longer counts as custom.
 */
package com.zalvilin.player432

internal class MinutesSelectedHandler(
    private val minutesState: androidx.compose.runtime.MutableState<Int>,
    private val useCustomState: androidx.compose.runtime.MutableState<Boolean>
) : Function1<Int, Unit> {
    override operator fun invoke(minutes: Int) {
        this.minutesState.value = minutes
        this.useCustomState.value = false
    }
}
