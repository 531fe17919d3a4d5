/*
 * Draws a dashboard-style strip of warning lamps, each an icon plus a label that share one tint:
 * the lamp's own colour when it is active, and muted otherwise. The list holds a single
 * check-engine lamp lit by hasFaults. Further WarningSpec entries would be laid out left to right
 * with 12 dp gaps.
 */
package com.nordedex.pro.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nordedex.pro.R
import com.nordedex.pro.ui.theme.accentAmber
import com.nordedex.pro.ui.theme.darkBorder
import com.nordedex.pro.ui.theme.darkSurface
import com.nordedex.pro.ui.theme.textMuted

@Composable
fun WarningLightsCluster(hasFaults: Boolean) {
    // The list is rebuilt on each recomposition, so the lamp always follows the current hasFaults
    // without any remembered state.
    val lights = listOf(WarningSpec(stringResource(R.string.warn_check_engine), hasFaults, accentAmber))
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(darkSurface)
            .border(1.dp, darkBorder, RoundedCornerShape(12.dp))
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        lights.forEach { spec ->
            // An inactive light stays drawn in the muted colour, like an unlit lamp on a dashboard.
            val tint = if (spec.isActive) spec.color else textMuted
            // Icon and label take the same tint so that a lamp reads as wholly lit or unlit. The
            // icon has no content description, so only the label is spoken.
            Icon(Icons.Default.Warning, null, modifier = Modifier.size(18.dp), tint = tint)
            Text(spec.label, color = tint, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
    }
}
