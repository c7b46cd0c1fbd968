/*
 * Click handler for a category preset. "Chakra Sweep" without access only sets the pro nudge; any
 * other case starts the preset's tone and then its ambience.
 */
package com.zalvilin.player432

import android.content.Context
import androidx.compose.runtime.MutableState

internal class PresetClickAction(
    private val cat: CategoryPreset,
    private val context: Context,
    private val proNudge: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // The gate matches the display name string, so renaming that preset drops the check.
        if (cat.name == "Chakra Sweep" && !LicenseManager.hasAccess) {
            proNudge.value = "Chakra Sweep"
        } else {
            ToneController.startTone(context, cat.config)
            ToneController.setAmbience(context, cat.ambience)
        }
    }
}
