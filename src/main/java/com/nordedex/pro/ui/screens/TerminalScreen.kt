/*
 * Builds the terminal tab around the engine's logs flow. It has a switch for the stored upload
 * preference, a scrolling log that jumps to its newest line, and a field that hands raw hex text
 * to rawCommand. Sending runs on Dispatchers.IO and writes nothing to the log from here, so any
 * echo or answer appears only when the engine logs it. Toggling the switch writes the preference
 * first, then updates the local flag and records the change through engine.userLog.
 */
package com.nordedex.pro.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nordedex.pro.R
import com.nordedex.pro.diagnostics.DiagnosticUploader
import com.nordedex.pro.diagnostics.DiagnosticsEngine
import com.nordedex.pro.diagnostics.SessionLog
import com.nordedex.pro.diagnostics.UsbConnectionHelper
import com.nordedex.pro.diagnostics.rawCommand
import com.nordedex.pro.ui.theme.accentCyan
import com.nordedex.pro.ui.theme.accentRed
import com.nordedex.pro.ui.theme.darkBackground
import com.nordedex.pro.ui.theme.darkBorder
import com.nordedex.pro.ui.theme.darkSurface
import com.nordedex.pro.ui.theme.textMuted
import com.nordedex.pro.ui.theme.textPrimary
import com.nordedex.pro.ui.theme.textSecondary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The engine's log, a raw hex command line and the diagnostic-upload switch. */
@Composable
fun TerminalScreen(engine: DiagnosticsEngine, helper: UsbConnectionHelper?, log: SessionLog?) {
    // Each new log list recomposes the screen and restarts the scroll effect, which is keyed on
    // the list value.
    val logs by engine.logs.collectAsState()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Shared between the LazyColumn and the scroll effect, which uses it to jump to the last line.
    val listState = rememberLazyListState()
    // send does not clear this text, so the same command can be resent with one tap.
    var command by remember { mutableStateOf("") }
    // Read from the stored preference, so the switch shows the saved choice after a restart.
    var uploads by remember { mutableStateOf(DiagnosticUploader.isUploadEnabled(ctx)) }

    // Keyed on the list itself: once the log is full its size stays the same while lines still arrive.
    LaunchedEffect(logs) { if (logs.isNotEmpty()) listState.scrollToItem(logs.lastIndex) }

    // A blank field sends nothing; the answer reaches the log through rawCommand itself.
    val send = {
        val text = command
        if (text.isNotBlank()) scope.launch(Dispatchers.IO) { engine.rawCommand(text) }
    }

    // The log box takes weight(1f), so the title, the switch row and the input row keep their
    // natural height and the log fills the rest.
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.term_title), color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Black)

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(darkSurface)
                .border(1.dp, darkBorder, RoundedCornerShape(12.dp))
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Takes the row's spare width so the switch stays at the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.term_upload_title), color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text(stringResource(R.string.term_upload_body), color = textSecondary, fontSize = 11.sp, lineHeight = 14.sp)
            }
            // Switching off withdraws every queued dump (setUploadEnabled clears the queue).
            Switch(
                checked = uploads,
                onCheckedChange = { on ->
                    DiagnosticUploader.setUploadEnabled(ctx, on)
                    uploads = on
                    engine.userLog(ctx.getString(if (on) R.string.log_diag_upload_info else R.string.log_diag_upload_disabled))
                },
                colors = SwitchDefaults.colors(checkedTrackColor = accentCyan, checkedThumbColor = darkBackground),
            )
        }

        // The empty-state message and the list share this Box. An empty list draws nothing, which
        // leaves only the centred message.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .clip(RoundedCornerShape(12.dp))
                .background(darkSurface)
                .border(1.dp, darkBorder, RoundedCornerShape(12.dp))
                .padding(10.dp),
        ) {
            if (logs.isEmpty()) {
                Text(stringResource(R.string.term_log_empty), color = textMuted, fontSize = 12.sp, modifier = Modifier.align(Alignment.Center))
            }
            LazyColumn(state = listState, verticalArrangement = Arrangement.spacedBy(3.dp)) {
                // No item keys are given, so rows are tracked by their position in the list.
                items(logs) { line ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The monospace font keeps timestamps of equal length at the same width,
                        // so the message column lines up.
                        Text(line.timestamp, color = textMuted, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                        Text(
                            line.text,
                            color = when {
                                // This is checked first, so a line flagged as both an error and a
                                // command shows red.
                                line.isError -> accentRed
                                line.isCommand -> accentCyan
                                else -> textPrimary
                            },
                            fontSize = 11.sp,
                            lineHeight = 15.sp,
                            fontFamily = FontFamily.Monospace,
                        )
                    }
                }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The keyboard's Send action calls the same send as the button. The button's disabled
            // state does not apply to the keyboard, so the blank check inside send is what stops
            // blank text there.
            OutlinedTextField(
                value = command,
                onValueChange = { command = it },
                modifier = Modifier.weight(1f),
                label = { Text(stringResource(R.string.term_hex_label), fontSize = 12.sp) },
                placeholder = { Text("29 01", fontFamily = FontFamily.Monospace) },
                singleLine = true,
                textStyle = LocalTextStyle.current.copy(fontSize = 14.sp, fontFamily = FontFamily.Monospace),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { send() }),
                shape = RoundedCornerShape(8.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = textPrimary,
                    unfocusedTextColor = textPrimary,
                    focusedBorderColor = accentCyan,
                    unfocusedBorderColor = darkBorder,
                ),
            )
            // Disabled for blank text, matching the check inside send.
            Button(
                onClick = send,
                enabled = command.isNotBlank(),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = accentCyan, contentColor = darkBackground),
            ) { Text(stringResource(R.string.term_send), fontSize = 12.sp, fontWeight = FontWeight.Bold) }
        }
    }
}
