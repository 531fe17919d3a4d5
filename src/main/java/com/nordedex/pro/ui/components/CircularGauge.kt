/*
 * Draws a round gauge: a 270-degree track in the border colour, a coloured arc over it filled in
 * proportion to where value lies between min and max, and the value, unit and label stacked in the
 * centre. With hasData false the arc stays empty, the colours stay neutral and the number shows a
 * dash.
 */
package com.nordedex.pro.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nordedex.pro.ui.theme.accentCyan
import com.nordedex.pro.ui.theme.accentRed
import com.nordedex.pro.ui.theme.darkBorder
import com.nordedex.pro.ui.theme.rajdhaniFontFamily
import com.nordedex.pro.ui.theme.textPrimary
import com.nordedex.pro.ui.theme.textSecondary

@Composable
fun CircularGauge(
    value: Float,
    min: Float,
    max: Float,
    label: String,
    unit: String,
    warningThreshold: Float,
    hasData: Boolean,
    modifier: Modifier = Modifier
) {
    // Example: 3000 on a 0–6000 scale gives 0.5, a 135-degree sweep; values beyond either end
    // clamp to an empty or a full arc.
    val fraction = if (hasData) ((value - min) / (max - min)).coerceIn(0f, 1f) else 0f
    // The threshold counts as reached at equality, which turns both the arc and the unit text red.
    val color = if (hasData && value >= warningThreshold) accentRed else accentCyan
    Box(modifier = modifier.aspectRatio(1f).padding(8.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            val stroke = Stroke(10.dp.toPx(), cap = StrokeCap.Round)
            // Angles run clockwise from three o'clock, so starting at 135 and sweeping 270 leaves
            // the opening at the bottom.
            drawArc(darkBorder, 135f, 270f, false, style = stroke)
            if (fraction > 0f) drawArc(color, 135f, 270f * fraction, false, style = stroke)
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // toInt truncates toward zero, so 87.9 shows as 87.
            Text(
                if (hasData) value.toInt().toString() else "—",
                color = if (hasData) textPrimary else textSecondary,
                fontSize = 28.sp, fontWeight = FontWeight.Bold, fontFamily = rajdhaniFontFamily
            )
            Text(unit, color = color, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = rajdhaniFontFamily)
            Text(label, color = textSecondary, fontSize = 10.sp)
        }
    }
}
