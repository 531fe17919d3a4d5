/*
 * Shows a locked-feature card: a rounded, amber-bordered panel with a lock icon, the caller's
 * title and description centred beneath it, and a button labelled from demo_get_full. The panel
 * keeps no state, and pressing the button only calls onClick, so what happens next is left
 * entirely to the caller.
 */
package com.nordedex.pro.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nordedex.pro.R
import com.nordedex.pro.ui.theme.accentAmber
import com.nordedex.pro.ui.theme.darkBackground
import com.nordedex.pro.ui.theme.darkSurface
import com.nordedex.pro.ui.theme.textSecondary

@Composable
fun DemoLockPanel(title: String, description: String, onClick: () -> Unit) {
    // clip comes before background so the fill follows the rounded corners, and padding comes last
    // so it insets the content rather than the border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(darkSurface)
            .border(1.dp, accentAmber.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // With a null content description the icon is treated as decorative by accessibility
        // services, which leaves the title as the spoken text.
        Icon(Icons.Default.Lock, null, modifier = Modifier.size(28.dp), tint = accentAmber)
        Text(title, color = accentAmber, fontSize = 15.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Text(description, color = textSecondary, fontSize = 12.sp, textAlign = TextAlign.Center)
        // The label uses the dark background colour so it stands out against the amber fill.
        Button(
            onClick = onClick,
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = accentAmber, contentColor = darkBackground)
        ) { Text(stringResource(R.string.demo_get_full), fontSize = 12.sp, fontWeight = FontWeight.Bold) }
    }
}
