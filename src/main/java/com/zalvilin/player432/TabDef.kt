/*
 * Pairs an app tab with its displayed label and icon.
 */
package com.zalvilin.player432

import androidx.compose.ui.graphics.vector.ImageVector

data class TabDef(val tab: AppTab, val label: String, val icon: ImageVector)
