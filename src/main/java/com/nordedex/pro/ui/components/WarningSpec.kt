package com.nordedex.pro.ui.components

import androidx.compose.ui.graphics.Color

/**
 * Warning item with its label, active state and color.
 */
internal data class WarningSpec(
    val label: String,
    val isActive: Boolean,
    val color: Color
)
