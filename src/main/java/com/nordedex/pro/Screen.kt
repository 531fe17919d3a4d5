/*
 * Defines the fixed set of app tabs as singleton objects of a sealed class, each pairing a
 * string-resource title with a Material icon. MainAppScaffold compares them by identity to mark
 * the selected tab, lists them in its own order for the bottom bar, and sends each to its screen
 * composable through an exhaustive when.
 */
package com.nordedex.pro

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material.icons.filled.Warning
import androidx.compose.ui.graphics.vector.ImageVector

sealed class Screen(val titleRes: Int, val icon: ImageVector) {
    object Dashboard : Screen(R.string.tab_dashboard, Icons.Default.Speed)
    object Telemetry : Screen(R.string.tab_telemetry, Icons.Default.Timeline)
    object Dtc : Screen(R.string.tab_dtc, Icons.Default.Warning)
    object Measure3 : Screen(R.string.tab_measure3, Icons.Default.Apps)
    object Terminal : Screen(R.string.tab_terminal, Icons.Default.Terminal)
    object Pro : Screen(R.string.tab_pro, Icons.Default.Build)
}
