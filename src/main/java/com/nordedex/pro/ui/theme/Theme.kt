/*
 * Defines the app's fixed dark palette and a bold-only font family, and wraps content in a
 * Material 3 theme built from darkColorScheme alone. The scheme never depends on the system light
 * or dark setting. Roles not listed keep darkColorScheme's defaults. Typography and shapes are not
 * passed, so they stay at MaterialTheme's defaults and this theme never applies
 * rajdhaniFontFamily; text must name the family itself.
 */
package com.nordedex.pro.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.nordedex.pro.R

val accentAmber = Color(0xFFFFB020)
val accentCyan = Color(0xFF22D3EE)
val accentGreen = Color(0xFF34D399)
val accentPurple = Color(0xFFA78BFA)
val accentRed = Color(0xFFF87171)
val darkBackground = Color(0xFF0B0F14)
val darkSurface = Color(0xFF151B23)
val darkBorder = Color(0xFF2A3441)
val textPrimary = Color(0xFFF1F5F9)
val textSecondary = Color(0xFF94A3B8)
val textMuted = Color(0xFF64748B)

/**
 * Only the bold weight is registered in this family.
 */
val rajdhaniFontFamily = FontFamily(Font(R.font.rajdhani_bold, FontWeight.Bold))

@Composable
fun NordeDexTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = accentCyan,
            onPrimary = darkBackground,
            secondary = accentPurple,
            error = accentRed,
            background = darkBackground,
            onBackground = textPrimary,
            surface = darkSurface,
            onSurface = textPrimary,
            onSurfaceVariant = textSecondary,
            outline = darkBorder,
        ),
        content = content
    )
}
