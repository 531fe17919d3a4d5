/*
 * Renders a live-data screen where the user picks three measurement group numbers and sees each
 * group's title and label/value pairs as cards. Measure3Screen collects connection status, group
 * titles, group values and live groups from the DiagnosticsEngine as Compose state. It seeds three
 * text fields from the live groups and pushes a new group list back to the engine only when all
 * three fields parse as integers. When the engine reports live data as locked, the screen shows a
 * lock panel instead and returns early. GroupCard lays out one group's pairs two per row.
 */
package com.nordedex.pro.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nordedex.pro.R
import com.nordedex.pro.diagnostics.ConnectionMode
import com.nordedex.pro.diagnostics.DiagnosticsEngine
import com.nordedex.pro.ui.components.DemoLockPanel
import com.nordedex.pro.ui.theme.accentAmber
import com.nordedex.pro.ui.theme.accentCyan
import com.nordedex.pro.ui.theme.accentGreen
import com.nordedex.pro.ui.theme.accentPurple
import com.nordedex.pro.ui.theme.darkBorder
import com.nordedex.pro.ui.theme.darkSurface
import com.nordedex.pro.ui.theme.rajdhaniFontFamily
import com.nordedex.pro.ui.theme.textMuted
import com.nordedex.pro.ui.theme.textPrimary
import com.nordedex.pro.ui.theme.textSecondary

@Composable
fun Measure3Screen(engine: DiagnosticsEngine, modifier: Modifier = Modifier) {
    val conn by engine.connectionStatus.collectAsState()
    val titles by engine.groupTitles.collectAsState()
    val values by engine.groupValues.collectAsState()
    val liveGroups by engine.liveGroups.collectAsState()

    // The field text is seeded once, falling back to 1, 2 and 3 by position when liveGroups is
    // shorter. For example, liveGroups = [7] gives "7", "2", "3". Because remember has no key,
    // later emissions of liveGroups do not overwrite what the user has typed.
    var input1 by remember { mutableStateOf(liveGroups.getOrElse(0) { 1 }.toString()) }
    var input2 by remember { mutableStateOf(liveGroups.getOrElse(1) { 2 }.toString()) }
    var input3 by remember { mutableStateOf(liveGroups.getOrElse(2) { 3 }.toString()) }

    // The locked branch shows only the title and a lock panel whose click asks the engine to show
    // the demo limit for live data. The early return skips the inputs, the hint and the cards.
    if (engine.liveDataLocked) {
        Column(
            modifier = modifier.fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.m3_title), color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Black)
            DemoLockPanel(
                title = stringResource(R.string.demo_live_locked_title),
                description = stringResource(R.string.demo_live_locked_body),
                onClick = { engine.showDemoLimit(R.string.demo_feature_live) },
            )
        }
        return
    }


    Column(
        modifier = modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.m3_title), color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Black)

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The index, not the label, decides which of the three state variables onChange
            // writes. Each v is the text read during this composition.
            listOf("1." to input1, "2." to input2, "3." to input3).forEachIndexed { idx, (lbl, v) ->
                Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(lbl, color = textSecondary, fontSize = 11.sp)
                    // The edited field is assigned before the three inputs are read back, so the
                    // read sees the new text. For example, "5", "", "3" parses to [5, 3], whose
                    // size of 2 means the engine keeps its previous groups while the user is
                    // mid-edit.
                    val onChange: (String) -> Unit = { newV ->
                        when (idx) { 0 -> input1 = newV; 1 -> input2 = newV; else -> input3 = newV }
                        // Les groupes ne sont appliqués que si les trois champs sont des nombres valides.
                        val newGroups = listOf(input1, input2, input3).mapNotNull { it.toIntOrNull() }
                        if (newGroups.size == 3) engine.setLiveGroups(newGroups)
                    }
                    OutlinedTextField(
                        value = v, onValueChange = onChange,
                        singleLine = true,
                        textStyle = LocalTextStyle.current.copy(fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace),
                        shape = RoundedCornerShape(8.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = textPrimary,
                            unfocusedTextColor = textPrimary,
                            focusedBorderColor = accentCyan,
                            unfocusedBorderColor = darkBorder,
                        ),
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }

        // The amber hint appears unless the mode is USB and the connection is up. USB while
        // disconnected, or any other mode, still shows it.
        if (!(conn.mode == ConnectionMode.USB && conn.isConnected)) {
            Box(modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(darkSurface)
                .border(1.dp, accentAmber.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
                .padding(12.dp)) {
                Text(stringResource(R.string.m3_hint), color = accentAmber, fontSize = 12.sp)
            }
        }

        // weight(1f) gives the card list whatever height the title, inputs and hint leave, and the
        // list scrolls inside that space.
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Cards follow the field text rather than the engine's live groups. An unparsable
            // field falls back to 1, 2 or 3, so a card can show a default group while the engine
            // still holds the last valid list. The second number in each pair is the 1-based
            // position, used only to pick the accent.
            listOf(
                (input1.toIntOrNull() ?: 1) to 1,
                (input2.toIntOrNull() ?: 2) to 2,
                (input3.toIntOrNull() ?: 3) to 3
            ).forEach { (g, idx) ->
                val title = titles[g] ?: stringResource(R.string.group_default, "%03d".format(g))
                // A missing title falls back to the group_default string with the number
                // zero-padded to three digits, so 7 becomes "007". A group with no values gets an
                // empty list, which GroupCard shows as waiting. Position 1 is green, 2 is purple
                // and 3 is cyan.
                GroupCard(title, values[g].orEmpty(), when(idx) {1->accentGreen; 2->accentPurple; else->accentCyan})
            }
        }
    }
}

/**
 * Draws one bordered card in the given accent: the title, clipped to two lines, then either a
 * waiting message or the label/value pairs in a two-column grid.
 */
@Composable
fun GroupCard(title: String, values: List<Pair<String, String>>, accent: Color) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(darkSurface)
            .border(1.dp, accent.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
            .padding(12.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, color = accent, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
            // An empty list is the only case that shows the waiting text. A non-empty list always
            // renders rows, even if its values are blank strings.
            if (values.isEmpty()) {
                Text(stringResource(R.string.group_waiting), color = textMuted, fontSize = 12.sp)
            } else {
                // chunked(2) splits the pairs into rows of at most two. For example, 5 pairs give
                // rows of 2, 2 and 1.
                val rows = values.chunked(2)
                rows.forEach { row ->
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        row.forEach { (label, v) ->
                            // LABEL ligne 1 + VALEUR ligne 2.
                            Column(modifier = Modifier.weight(1f)) {
                                Text(label, color = textSecondary, fontSize = 10.sp,
                                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                                Text(v, color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                                    fontFamily = rajdhaniFontFamily, letterSpacing = 0.5.sp,
                                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                        }
                        // The spacer takes the second weighted slot, so a lone last pair keeps
                        // half the width and lines up with the left column of the rows above
                        // instead of stretching across.
                        if (row.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}
