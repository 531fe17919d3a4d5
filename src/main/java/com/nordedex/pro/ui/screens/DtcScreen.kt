/*
 * Shows the diagnostic trouble codes held by the engine and lets the user read new codes, search
 * them, inspect a code's freeze frame and clear the stored codes. DtcScreen collects the engine's
 * dtcList state and narrows it by the search text. It lists the result as DtcItemCard rows, and
 * each row reports a freeze-frame tap back through a callback. Four remembered values (search
 * text, reading flag, selected code and clear-dialog flag) control the action buttons and the two
 * dialogs. Reading and clearing run in a coroutine scope tied to the composition. In the demo
 * edition, clearing goes to the engine's demo-limit notice and a price note is shown.
 */
package com.nordedex.pro.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nordedex.pro.Edition
import com.nordedex.pro.R
import com.nordedex.pro.diagnostics.DiagnosticsEngine
import com.nordedex.pro.diagnostics.DtcCode
import com.nordedex.pro.ui.theme.accentAmber
import com.nordedex.pro.ui.theme.accentCyan
import com.nordedex.pro.ui.theme.accentGreen
import com.nordedex.pro.ui.theme.accentRed
import com.nordedex.pro.ui.theme.darkBackground
import com.nordedex.pro.ui.theme.darkBorder
import com.nordedex.pro.ui.theme.darkSurface
import com.nordedex.pro.ui.theme.textPrimary
import com.nordedex.pro.ui.theme.textSecondary
import kotlinx.coroutines.launch

/**
 * Screen-level composable. The engine supplies the data and performs the read and clear actions,
 * while all selection and dialog state stays local to this composition.
 */
@Composable
fun DtcScreen(engine: DiagnosticsEngine, modifier: Modifier = Modifier) {
    // Recomposes whenever the engine emits a new list. This unfiltered list feeds the found-count
    // text and the filter below.
    val dtcs by engine.dtcList.collectAsState()
    val scope = rememberCoroutineScope()

    // Plain remember keeps these values across recompositions, but not when the composable leaves
    // the composition.
    var search      by remember { mutableStateOf("") }
    var isReading   by remember { mutableStateOf(false) }
    // A non-null value here is what opens the freeze-frame dialog further down. Setting it back to
    // null closes the dialog.
    var selectedDtc by remember { mutableStateOf<DtcCode?>(null) }
    var showClear   by remember { mutableStateOf(false) }

    // Recomputed only when the list or the search text changes. A blank query, including
    // whitespace only, returns the full list. Otherwise it does a case-insensitive substring match
    // on code, title or description, so "p03" matches a code "P0301".
    val filtered = remember(dtcs, search) {
        if (search.isBlank()) dtcs
        else dtcs.filter {
            it.code.contains(search, true) ||
            it.title.contains(search, true) ||
            it.description.contains(search, true)
        }
    }

    Column(
        modifier = modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // Actions
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Starts a coroutine that calls readDtcs between the two flag writes. The button stays
            // disabled while isReading is true, so repeated taps cannot start overlapping reads.
            Button(
                onClick = {
                    scope.launch {
                        // Set before the call so that the label and enabled state change during
                        // the read.
                        isReading = true
                        engine.readDtcs()
                        isReading = false
                    }
                },
                modifier = Modifier.weight(1f),
                enabled = !isReading, shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = accentCyan, contentColor = darkBackground
                )
            ) {
                // The label follows isReading, showing the scanning text while a read is running.
                Text(
                    if (isReading) stringResource(R.string.dtc_scanning)
                    else stringResource(R.string.dtc_read),
                    fontSize = 12.sp, fontWeight = FontWeight.Bold
                )
            }
            // In the demo edition the confirmation dialog is never opened. The tap only asks the
            // engine to show the demo-limit message for the clear feature.
            Button(
                onClick = { if (Edition.isDemo()) engine.showDemoLimit(R.string.demo_feature_clear) else showClear = true },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = accentRed.copy(alpha = 0.2f),
                    contentColor   = accentRed
                ),
                border = BorderStroke(1.dp, accentRed.copy(alpha = 0.5f))
            ) { Text(stringResource(R.string.dtc_clear), fontSize = 12.sp, fontWeight = FontWeight.Bold) }
        }
        // The price text is passed as a format argument to the localized demo note.
        if (Edition.isDemo()) Text(stringResource(R.string.demo_dtc_note, "9.99 \u20ac"), fontSize = 11.sp, color = accentAmber, lineHeight = 15.sp)

        // Count + search
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Counts the whole list, not the filtered one, so the number stays the same while
            // searching. It turns green only when the engine holds no codes at all.
            Text(stringResource(R.string.dtc_found, dtcs.size.toString()),
                modifier = Modifier.weight(1f),
                fontSize = 13.sp, fontWeight = FontWeight.Bold,
                color = if (dtcs.isEmpty()) accentGreen else accentRed,
                maxLines = 2)

            // Each keystroke updates search, which re-keys the filtered list above.
            OutlinedTextField(
                value = search, onValueChange = { search = it },
                modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                shape = RoundedCornerShape(8.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor     = textPrimary,
                    unfocusedTextColor   = textPrimary,
                    focusedBorderColor   = accentCyan,
                    unfocusedBorderColor = darkBorder
                ),
                placeholder = { Text(stringResource(R.string.dtc_search), fontSize = 12.sp) },
                singleLine = true
            )
        }

        // List
        if (filtered.isEmpty()) {
            // Shown whenever the filtered list is empty. That covers both no stored codes and a
            // query with no match, and both cases show the same no-codes texts.
            Box(
                modifier = Modifier
                    .fillMaxWidth().weight(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(darkSurface)
                    .border(1.dp, darkBorder, RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(stringResource(R.string.dtc_none_title), fontSize = 16.sp, fontWeight = FontWeight.Bold,
                        color = accentGreen)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        stringResource(R.string.dtc_none_body),
                        fontSize = 12.sp, color = textSecondary
                    )
                }
            }
        } else {
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Each card's details lambda captures its own code, so a tap selects exactly that
                // entry for the freeze-frame dialog.
                items(filtered) { dtc ->
                    DtcItemCard(dtc,
                        details = { selectedDtc = dtc })
                }
            }
        }
    }

    // Freeze frame dialog
    selectedDtc?.let { dtc ->
        AlertDialog(
            onDismissRequest = { selectedDtc = null },
            confirmButton    = { TextButton(onClick = { selectedDtc = null }) { Text(stringResource(R.string.close)) } },
            title = {
                Text(stringResource(R.string.dtc_freeze_title, dtc.code),
                    fontSize = 15.sp, fontWeight = FontWeight.Bold,
                    color = accentCyan)
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The code itself is already in the dialog title, so the body repeats only the
                    // title text.
                    Text(dtc.title, fontSize = 12.sp, color = textSecondary)
                    Divider(color = darkBorder)
                    // Each freeze-frame entry is destructured into a key/value pair and shown as
                    // one row, label on the left and value on the right, in the entry order.
                    dtc.freezeFrame.forEach { (key, value) ->
                        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
                            Text(key, fontSize = 12.sp, color = textSecondary)
                            Text(value, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                                color = textPrimary)
                        }
                    }
                }
            },
            shape          = RoundedCornerShape(14.dp),
            containerColor = darkSurface
        )
    }

    // Clear dialog
    if (showClear) {
        // Confirmation step for clearing. Dismissing or cancelling only hides the dialog and
        // leaves the engine untouched.
        AlertDialog(
            onDismissRequest = { showClear = false },
            confirmButton    = {
                Button(
                    onClick = {
                        scope.launch {
                            // The dialog stays open until clearDtcs returns, and is hidden only
                            // after that, in the same coroutine.
                            engine.clearDtcs()
                            showClear = false
                        }
                    },
                    colors  = ButtonDefaults.buttonColors(containerColor = accentRed)
                ) { Text(stringResource(R.string.dtc_clear_confirm)) }
            },
            dismissButton    = { TextButton(onClick = { showClear = false }) { Text(stringResource(R.string.cancel)) } },
            title            = { Text(stringResource(R.string.dtc_clear_title), fontWeight = FontWeight.Bold) },
            text             = { Text(stringResource(R.string.dtc_clear_body)) },
            shape            = RoundedCornerShape(14.dp),
            containerColor   = darkSurface
        )
    }
}

/**
 * Draws one code as a bordered card. Its only interaction is the details callback, which the
 * parent uses to open the freeze-frame dialog.
 */
@Composable
internal fun DtcItemCard(dtc: DtcCode, details: () -> Unit) {
    // Severity is matched as a plain string: "danger" gives red and "warning" gives amber. Any
    // other value, including an unknown one, falls back to cyan. The colour is used for the code,
    // the status badge and the badge border.
    val color = when (dtc.severity) {
        "danger"  -> accentRed
        "warning" -> accentAmber
        else      -> accentCyan
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(darkSurface)
            .border(1.dp, darkBorder, RoundedCornerShape(12.dp))
            .padding(14.dp)
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // The monospace font keeps code characters aligned from card to card.
                    Text(dtc.code, fontSize = 18.sp, fontWeight = FontWeight.Black,
                        color = color, fontFamily = FontFamily.Monospace)
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(color.copy(alpha = 0.15f))
                            .border(1.dp, color.copy(alpha = 0.4f), RoundedCornerShape(4.dp))
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    ) {
                        // Status text sits in a small badge tinted with the severity colour at
                        // reduced alpha.
                        Text(dtc.status, fontSize = 10.sp, fontWeight = FontWeight.Bold, color = color)
                    }
                }
                // The freeze-frame button appears only when the frame has entries, so the dialog
                // is never opened for an empty frame from this card.
                if (dtc.freezeFrame.isNotEmpty()) {
                    OutlinedButton(
                        onClick = details,
                        modifier = Modifier.height(30.dp),
                        shape = RoundedCornerShape(6.dp),
                        border = BorderStroke(1.dp, accentCyan.copy(alpha = 0.5f)),
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
                    ) { Text(stringResource(R.string.dtc_freeze_frame), fontSize = 10.sp, color = accentCyan) }
                }
            }
            // Title, description and system follow in that order, styled with decreasing font
            // size.
            Text(dtc.title, fontSize = 13.sp, fontWeight = FontWeight.Bold, color = textPrimary)
            Text(dtc.description, fontSize = 11.sp, color = textSecondary)
            Text(dtc.system, fontSize = 10.sp, color = accentCyan,
                fontFamily = FontFamily.Monospace)
        }
    }
}
