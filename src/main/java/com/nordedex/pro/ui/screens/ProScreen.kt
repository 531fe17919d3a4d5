/*
 * Builds the advanced diagnostics screen as a scrolling stack of sections for connection, KWP2000
 * faults, memory reads, adaptation, service reset and data export. Every engine action goes
 * through the local run helper. run sets busy, which disables all action buttons, runs the call on
 * the IO dispatcher and files a one-line result under the section's title resource; Section prints
 * that result beneath its controls. All text fields share one state map keyed by field name, so
 * the module text is read by both the USB picker and the KWP connect button. The memory dump and
 * reset outcomes stay in screen state so the data section can save them.
 */
package com.nordedex.pro.ui.screens

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbDevice
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.nordedex.pro.R
import com.nordedex.pro.diagnostics.AdaptationStep
import com.nordedex.pro.diagnostics.ConnectionMode
import com.nordedex.pro.diagnostics.DiagnosticsEngine
import com.nordedex.pro.diagnostics.MemoryDump
import com.nordedex.pro.diagnostics.ServiceResetOutcome
import com.nordedex.pro.diagnostics.SessionLog
import com.nordedex.pro.diagnostics.UsbConnectionHelper
import com.nordedex.pro.diagnostics.adaptation
import com.nordedex.pro.diagnostics.connectKwp2000
import com.nordedex.pro.diagnostics.connectSession
import com.nordedex.pro.diagnostics.describe
import com.nordedex.pro.diagnostics.hexLines
import com.nordedex.pro.diagnostics.login
import com.nordedex.pro.diagnostics.moduleAddress
import com.nordedex.pro.diagnostics.readMemory
import com.nordedex.pro.diagnostics.saveProData
import com.nordedex.pro.diagnostics.serviceReset
import com.nordedex.pro.diagnostics.unlockCluster
import com.nordedex.pro.ui.theme.accentAmber
import com.nordedex.pro.ui.theme.accentCyan
import com.nordedex.pro.ui.theme.accentGreen
import com.nordedex.pro.ui.theme.accentPurple
import com.nordedex.pro.ui.theme.accentRed
import com.nordedex.pro.ui.theme.darkBackground
import com.nordedex.pro.ui.theme.darkBorder
import com.nordedex.pro.ui.theme.darkSurface
import com.nordedex.pro.ui.theme.textPrimary
import com.nordedex.pro.ui.theme.textSecondary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ProScreen(engine: DiagnosticsEngine, helper: UsbConnectionHelper?, log: SessionLog?) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Collected as state, so engine updates recompose the screen: the connection line and the
    // fault list follow the flows without polling.
    val conn by engine.connectionStatus.collectAsState()
    val dtcs by engine.dtcList.collectAsState()

    // One flag for the whole screen: while any run is in flight, every Act button is disabled.
    var busy by remember { mutableStateOf(false) }
    var picker by remember { mutableStateOf(false) }
    var confirmReset by remember { mutableStateOf(false) }
    // Nothing here sets it back to false, so after the first Read faults press the list stays
    // visible while the screen stays composed.
    var faultsRead by remember { mutableStateOf(false) }
    // The last successful memory read. It is kept outside the result text so that both the hex
    // view and Save data can use it, and it is null until a read succeeds.
    var dump by remember { mutableStateOf<MemoryDump?>(null) }
    // Replaced by each service reset and handed to saveProData together with the dump.
    var outcomes by remember { mutableStateOf(emptyList<ServiceResetOutcome>()) }
    // The fields' texts by name; the module address (hex) also names the controller a USB cable is opened to.
    val input = remember { mutableStateMapOf("module" to "01", "address" to "000000", "length" to "16") }
    // Keys that have never been typed into read as an empty string. Only module, address and
    // length are seeded, so channel, login and the reset fields start empty.
    fun v(key: String) = input[key].orEmpty()
    // The last result of each section (by its title), with whether it is an error.
    val results = remember { mutableStateMapOf<Int, Pair<String, Boolean>>() }

    // Runs one action off the main thread; without a message of its own the engine's last log line tells the outcome.
    fun run(section: Int, action: suspend () -> String?) {
        scope.launch {
            busy = true
            // Example: an action that returns null, such as a connect, shows the engine's last log
            // line with that line's error flag. An empty log gives an empty non-error result, and
            // a thrown exception shows its message in red.
            results[section] = try {
                // The action runs on Dispatchers.IO, and results and busy are written back in the
                // composition scope after withContext returns.
                withContext(Dispatchers.IO) { action() }?.let { it to false }
                    ?: engine.logs.value.lastOrNull()?.let { it.text to it.isError } ?: ("" to false)
            } catch (e: Exception) {
                (e.message ?: e.toString()) to true
            }
            // Every Exception is caught above, so a failing action still reaches this line and
            // re-enables the buttons.
            busy = false
        }
    }

    // A single-line monospace field bound to input[key]. weight(1f) makes the fields and buttons
    // of a Line share its width equally, and prefix, such as 0x for the module, is drawn inside
    // the field before the text.
    @Composable
    fun RowScope.Field(key: String, label: (@Composable () -> Unit)?, prefix: String? = null) = OutlinedTextField(
        value = v(key), onValueChange = { input[key] = it }, modifier = Modifier.weight(1f), label = label,
        prefix = prefix?.let { { Text(it, color = textSecondary) } }, singleLine = true,
        textStyle = LocalTextStyle.current.copy(fontSize = 13.sp, fontFamily = FontFamily.Monospace),
        shape = RoundedCornerShape(8.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = textPrimary,
            unfocusedTextColor = textPrimary,
            focusedBorderColor = accentCyan,
            unfocusedBorderColor = darkBorder
        )
    )

    // Like Field, it takes an equal share of its row; enabled follows busy.
    @Composable
    fun RowScope.Act(onClick: () -> Unit, content: @Composable RowScope.() -> Unit) = Button(
        onClick = onClick, modifier = Modifier.weight(1f), enabled = !busy, shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(containerColor = accentCyan, contentColor = darkBackground),
        contentPadding = PaddingValues(horizontal = 8.dp), content = content
    )

    // devices is remembered only while the dialog is composed, so each opening lists the paired
    // and USB devices afresh.
    if (picker) {
        val devices = remember { pickerEntries(context, helper) }
        AlertDialog(
            onDismissRequest = { picker = false },
            title = ComposableSingletons.pickDeviceTitle,
            text = {
                Column {
                    // target is null for the simulator, a MAC address string for Bluetooth, or a
                    // UsbDevice for a cable; the when below dispatches on that type.
                    devices.forEach { (label, target) ->
                        TextButton(onClick = {
                            picker = false
                            run(R.string.pro_section_connection) {
                                // The USB branch opens the controller named in the module field
                                // through the helper, and USB entries exist only when helper is
                                // not null. The Bluetooth and simulator branches disconnect first
                                // so that the new session replaces the current one.
                                when (target) {
                                    is UsbDevice -> helper?.open(target, engine, engine.moduleAddress(v("module")))
                                    is String -> { engine.disconnect(); engine.connectSession(ConnectionMode.BLUETOOTH, target) }
                                    else -> { engine.disconnect(); engine.connectSession(ConnectionMode.MOCK, "") }
                                }
                                // The action has no message of its own, so run reports the
                                // engine's last log line as the connection result.
                                null
                            }
                        }) { Text(label, color = textPrimary, fontSize = 13.sp) }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { picker = false }, content = ComposableSingletons.pickerCancelText) },
            containerColor = darkSurface
        )
    }

    // The reset runs only from this dialog's confirm button, and its four fields are read at that
    // press, not when the dialog opened.
    if (confirmReset) {
        AlertDialog(
            onDismissRequest = { confirmReset = false },
            title = ComposableSingletons.resetConfirmTitle,
            confirmButton = {
                TextButton(onClick = {
                    confirmReset = false
                    run(R.string.pro_section_reset) {
                        // The assignment replaces the whole list, so the section shows only the
                        // latest reset. If serviceReset throws, the previous outcomes stay.
                        outcomes = engine.serviceReset(v("resetChannels"), v("resetValue"), v("resetWorkshop"), v("resetLogin"))
                        null
                    }
                }, content = ComposableSingletons.resetConfirmText)
            },
            dismissButton = { TextButton(onClick = { confirmReset = false }, content = ComposableSingletons.resetCancelText) },
            containerColor = darkSurface
        )
    }

    // verticalScroll comes before padding so the padding scrolls along with the content.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Each Section's title resource doubles as the key that run stores results under, so a
        // section shows only results filed with its own id.
        Section(R.string.pro_section_connection, results, accentPurple) {
            Text(conn.message, color = if (conn.isConnected) accentGreen else textSecondary, fontSize = 12.sp)
            Line { Act({ picker = true }) { ButtonText(R.string.pro_open_picker) } }
        }

        Section(R.string.pro_section_kwp, results, accentCyan) {
            Line {
                Field("module", null, "0x")
                // moduleAddress parses the typed module text, shown after the 0x prefix, into the
                // address that connectKwp2000 connects to.
                Act({ run(R.string.pro_section_kwp) { engine.connectKwp2000(engine.moduleAddress(v("module"))); null } }, ComposableSingletons.connectKwpText)
            }
            Line {
                // faultsRead is set before run starts, so the list appears as soon as the engine's
                // dtcList updates.
                Act({ faultsRead = true; run(R.string.pro_section_kwp) { engine.readDtcs(); null } }, ComposableSingletons.readFaultsText)
                Act({ run(R.string.pro_section_kwp) { engine.clearDtcs(); null } }, ComposableSingletons.clearFaultsText)
            }
            // The list is also tied to conn.kwp2000, so the faults disappear once the connection
            // no longer reports a KWP2000 session.
            if (faultsRead && conn.kwp2000) dtcs.forEach { Text("${it.code}  ${it.title}", color = textPrimary, fontSize = 12.sp) }
        }

        Section(R.string.pro_section_memory, results, accentAmber) {
            Line {
                Field("address", ComposableSingletons.addressLabel)
                Field("length", ComposableSingletons.lengthLabel)
                // If readMemory throws, the assignment never happens, and the previous dump stays
                // on screen with the error shown below it.
                Act({ run(R.string.pro_section_memory) { dump = engine.readMemory(v("address"), v("length")); null } }, ComposableSingletons.readMemoryText)
            }
            dump?.hexLines()?.forEach { Text(it, color = textPrimary, fontSize = 11.sp, fontFamily = FontFamily.Monospace) }
        }

        Section(R.string.pro_section_adaptation, results, accentGreen) {
            Line {
                Field("channel", ComposableSingletons.channelLabel)
                Field("value", ComposableSingletons.valueLabel)
                Field("workshop", ComposableSingletons.workshopLabel)
            }
            Line {
                Field("login", ComposableSingletons.loginCodeLabel)
                // login and the adaptation steps return their own text, which run shows instead of
                // the last log line whenever it is not null.
                Act({ run(R.string.pro_section_adaptation) { engine.login(v("login"), v("workshop")) } }, ComposableSingletons.loginText)
            }
            // Three buttons that share the channel, value and workshop fields and differ only in
            // the AdaptationStep they pass.
            Line {
                listOf(AdaptationStep.READ to R.string.pro_adapt_read, AdaptationStep.TEST to R.string.pro_adapt_test,
                    AdaptationStep.SAVE to R.string.pro_adapt_save).forEach { (step, text) ->
                    Act({ run(R.string.pro_section_adaptation) { engine.adaptation(step, v("channel"), v("value"), v("workshop")) } }) { ButtonText(text) }
                }
            }
        }

        Section(R.string.pro_section_reset, results, accentPurple) {
            Line {
                // Service channels as a comma-separated list, e.g. "2, 40, 41".
                Field("resetChannels", ComposableSingletons.resetChannelsLabel)
                Field("resetValue", ComposableSingletons.resetValueLabel)
            }
            Line {
                Field("resetWorkshop", ComposableSingletons.resetWorkshopLabel)
                Field("resetLogin", ComposableSingletons.resetLoginLabel)
            }
            Line {
                // Unlock takes no field input, and its returned text becomes the reset section's
                // result.
                Act({ run(R.string.pro_section_reset) { engine.unlockCluster() } }, ComposableSingletons.unlockVdoText)
                // This only opens the confirmation dialog; the reset itself starts from there.
                Act({ confirmReset = true }, ComposableSingletons.resetText)
            }
            // Verified outcomes show in green and the others in amber, each worded by
            // engine.describe.
            outcomes.forEach { Text(engine.describe(it), color = if (it.verified) accentGreen else accentAmber, fontSize = 12.sp) }
        }

        Section(R.string.pro_section_data, results, accentAmber) {
            Line { Field("saveWorkshop", ComposableSingletons.saveWorkshopLabel) }
            Line {
                // Saves the session log, the last dump and the last reset outcomes together; dump
                // is still null if no memory read has succeeded.
                Act({ run(R.string.pro_section_data) { engine.saveProData(log, dump, outcomes, v("saveWorkshop")) } }, ComposableSingletons.saveDataText)
                // This is not routed through run, so it neither sets busy nor reports success;
                // only a failure writes a red result.
                Act({ if (!openFolder(context, log)) results[R.string.pro_section_data] = context.getString(R.string.pro_no_folder) to true },
                    ComposableSingletons.openFolderText)
            }
        }
    }
}

/** The simulator (null), the paired Bluetooth devices (MAC address) and the USB serial devices, each with its label. */
private fun pickerEntries(context: Context, helper: UsbConnectionHelper?): List<Pair<String, Any?>> {
    // Any SecurityException from the Bluetooth stack leaves the Bluetooth part empty, so the
    // picker still offers the simulator and the USB entries.
    val bluetooth = try {
        // BLUETOOTH_CONNECT is a runtime permission from Android 12 (API S) on, and without it no
        // bonded devices are read. Named devices show as "name (MAC)" and unnamed ones by MAC
        // alone; the MAC is the connect target.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) emptyList()
        else context.getSystemService(BluetoothManager::class.java)?.adapter?.bondedDevices.orEmpty()
            .map { d -> context.getString(R.string.pro_device_bt, d.name?.let { "$it (${d.address})" } ?: d.address) to d.address }
    } catch (_: SecurityException) {
        emptyList()
    }
    // The order is simulator, then Bluetooth, then USB. A null helper adds no USB entries, and a
    // USB label falls back from productName to deviceName.
    return listOf(context.getString(R.string.pro_device_sim) to null) + bluetooth +
        helper?.serialDevices().orEmpty().map { context.getString(R.string.pro_device_usb, it.productName ?: it.deviceName) to it }
}

/** Asks Android to show the data folder; false when there is none or nothing can show it. */
private fun openFolder(context: Context, log: SessionLog?): Boolean {
    // A missing log, or a log with no folder URI, returns false before any intent is built.
    val uri = log?.folderUri ?: return false
    return try {
        // FLAG_ACTIVITY_NEW_TASK lets the view intent start from a context that is not an
        // Activity. When no app can show the folder, ActivityNotFoundException turns into false
        // below.
        context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (_: ActivityNotFoundException) {
        false
    }
}

/**
 * title is both the heading's string resource and the key into results, so run must be given the
 * same id for its result to land under this heading.
 */
@Composable
private fun Section(title: Int, results: Map<Int, Pair<String, Boolean>>, accent: Color, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(darkSurface)
            .border(1.dp, accent.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(stringResource(title), color = accent, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        content()
        // Appears after the controls once that section's first action finishes: red for errors and
        // green otherwise.
        results[title]?.let { (text, error) -> Text(text, color = if (error) accentRed else accentGreen, fontSize = 12.sp) }
    }
}

/**
 * Lays its children out in a row with 8 dp gaps and centres them vertically, so fields and buttons
 * line up.
 */
@Composable
private fun Line(content: @Composable RowScope.() -> Unit) =
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically, content = content)

@Composable
private fun ButtonText(res: Int) = Text(stringResource(res), fontSize = 11.sp, fontWeight = FontWeight.Bold)
