/*
 * Renders a rounded, bordered card that shows a metric's title, its value with a unit, and a
 * progress bar. The single flag hasData switches every data-dependent part at once: the value text
 * and its colour, the accent glow shadows on the value and unit, and whether a filled progress
 * indicator or an empty track is drawn. Callers pass value already formatted as a string, and the
 * card does no number formatting of its own.
 */
package com.nordedex.pro.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nordedex.pro.ui.theme.accentCyan
import com.nordedex.pro.ui.theme.darkBackground
import com.nordedex.pro.ui.theme.darkBorder
import com.nordedex.pro.ui.theme.darkSurface
import com.nordedex.pro.ui.theme.rajdhaniFontFamily
import com.nordedex.pro.ui.theme.textPrimary
import com.nordedex.pro.ui.theme.textSecondary

/**
 * The caller's modifier is applied first, ahead of the clip, background, border and padding, so it
 * controls size and placement. progress is meant to lie in 0..1 but is clamped before drawing, and
 * accentColor feeds the bar, the unit colour and both glows.
 */
@Composable
fun MetricCard(
    title: String,
    value: String,
    unit: String,
    progress: Float,
    accentColor: Color = accentCyan,
    hasData: Boolean = true,
    modifier: Modifier = Modifier
) {
    // Clip comes before background so the surface colour is cut to the 12dp rounded corners. The
    // border reuses the same shape, and the padding then insets the content by 12dp inside the
    // border.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(darkSurface)
            .border(1.dp, darkBorder, RoundedCornerShape(12.dp))
            .padding(12.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // spacedBy puts 4dp between each pair of children, so the gap from the value row to the
        // bar adds up to 4 + 4 (Spacer) + 4 = 12dp.
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.fillMaxWidth()
        ) {
            // The default Text settings wrap a long title onto more lines, which makes the card
            // taller.
            Text(
                text = title,
                fontSize = 11.sp,
                color = textSecondary,
                fontWeight = FontWeight.SemiBold
            )

            // Valeur + unité, avec halo de la couleur d'accent si mis en avant
            Row(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.Bottom
            ) {
                // Without data, the value is never shown: a dash replaces it whatever
                // value holds.
                val displayText = if (hasData) value else "—"
                // glowColor only tints the unit text; the value itself stays textPrimary or
                // textSecondary.
                val glowColor = if (hasData) accentColor else textSecondary
                // The value is 26sp and the unit is 13sp. Alignment.Bottom lines up their bottom
                // edges, and the unit's 2dp bottom padding lifts it slightly.
                Text(
                    text = displayText,
                    fontSize = 26.sp,
                    color = if (hasData) textPrimary else textSecondary,
                    fontWeight = FontWeight.Bold,
                    fontFamily = rajdhaniFontFamily,
                    letterSpacing = 0.5.sp,
                    style = TextStyle(
                        shadow = if (hasData) {
                            // With a zero offset the shadow sits directly behind the glyphs, so a
                            // 10px blur at 45% accent alpha reads as a halo around the digits.
                            Shadow(
                                color = accentColor.copy(alpha = 0.45f),
                                offset = Offset(0f, 0f),
                                blurRadius = 10f
                            )
                        } else null
                    )
                )
                // The unit is still drawn when there is no data, so the card then shows the dash
                // followed by the unit, both in textSecondary.
                Text(
                    text = unit,
                    fontSize = 13.sp,
                    color = glowColor,
                    fontWeight = FontWeight.Bold,
                    fontFamily = rajdhaniFontFamily,
                    letterSpacing = 0.8.sp,
                    modifier = Modifier.padding(bottom = 2.dp),
                    style = TextStyle(
                        shadow = if (hasData) {
                            // This glow is weaker than the value's (35% alpha, 6px blur) to suit
                            // the smaller text.
                            Shadow(
                                color = accentColor.copy(alpha = 0.35f),
                                offset = Offset(0f, 0f),
                                blurRadius = 6f
                            )
                        } else null
                    )
                )
            }

            // This adds to the Column's 4dp spacing on both sides.
            Spacer(modifier = Modifier.height(4.dp))

            // Barre de progression — fond sombre, piste vide si non mis en avant
            if (hasData) {
                // Clamping keeps the fill within the bar: 1.3f draws a full bar and -0.2f an empty
                // one. Using darkBackground as the track matches the no-data track, so unfilled
                // space looks the same in both states.
                LinearProgressIndicator(
                    progress = { progress.coerceIn(0f, 1f) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(6.dp)
                        .clip(RoundedCornerShape(3.dp)),
                    color = accentColor,
                    trackColor = darkBackground
                )
            } else {
                // This track keeps the same 6dp height and 3dp corners as the progress bar, so the
                // card's height and layout never shift when hasData toggles.
                Spacer(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(6.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(darkBackground)
                )
            }
        }
    }
}
