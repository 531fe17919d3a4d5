/*
 * Connects the engine to a controller over a K-line cable and runs the KW1281 session. connectUsb
 * tries each baud rate for a wake-up, then hands a KW2000 keyword to the KWP2000 session or reads
 * the KW1281 ident, stores the dialog as tester and starts polling. Every exchange on the dialog
 * runs under protocolLock, so polling, keep-alives and fault-code commands never interleave on the
 * line. usbLinkLost reports a failure only while link is still the same interface.
 */
package com.nordedex.pro.diagnostics

import com.nordedex.pro.R
import com.nordedex.pro.kw1281.FaultCode
import com.nordedex.pro.kw1281.GroupReadResponseBlock
import com.nordedex.pro.kw1281.KW1281Dialog
import com.nordedex.pro.kw1281.KlineInterface
import com.nordedex.pro.kw1281.KwpCommon
import com.nordedex.pro.kw1281.NakBlock
import com.nordedex.pro.kw1281.UnableToProceedException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Baud rates a K-line controller is woken at, in this order. */
private val USB_BAUDS = listOf(10400, 9600, 4800)
/** One 5-baud try per baud: a missing controller fails after three tries (about 14 s). */
private const val TRIES_PER_BAUD = 1
/**
 * Per-byte read timeout for the block dialog, set only after the wake-up has finished.
 */
private const val BLOCK_TIMEOUT_MS = 2000
/**
 * Pause before each keep-alive; with two per round, rounds are at least 500 ms apart beyond their
 * group reads.
 */
private const val KEEP_ALIVE_MS = 250L

private val FIELD_LABELS = mapOf(
    TelemetryField.SPEED to R.string.dash_speed,
    TelemetryField.RPM to R.string.dash_rpm,
    TelemetryField.COOLANT to R.string.dash_coolant,
    TelemetryField.INTAKE to R.string.dash_intake,
    TelemetryField.BOOST to R.string.dash_boost,
    TelemetryField.THROTTLE to R.string.dash_throttle,
    TelemetryField.LOAD to R.string.dash_load,
    TelemetryField.BATTERY to R.string.dash_battery,
    TelemetryField.MAF to R.string.pid_maf
)

/**
 * Wakes the controller at [address] over the K-line cable, trying each baud rate; KW 1281 opens the
 * block dialog and the polling loop, a KW2000 keyword hands over to the KWP2000 session.
 */
internal suspend fun DiagnosticsEngine.connectUsb(iface: KlineInterface, address: Int = 1) {
    // Any earlier link is closed first, so the identity checks against link below refer to this
    // attempt only.
    disconnect()
    link = iface
    // Two hex digits for the log, e.g. 1 gives "01" and 0x17 gives "17".
    val addr = "%02X".format(address)
    _connectionStatus.value = ConnectionStatus(false, ConnectionMode.USB, s(R.string.status_usb_connecting))
    log(s(R.string.log_usb_connecting, addr))
    val kwp = KwpCommon(iface) { log(it) }
    var keyword = 0
    for ((i, baud) in USB_BAUDS.withIndex()) {
        // A disconnect or a newer connection replaced link during the wake-up, so this attempt
        // stops without logging.
        if (link !== iface) return
        try {
            log(s(R.string.log_usb_baud, addr, baud))
            iface.setBaudRate(baud)
            // Failures at 10400 and 9600 are quiet and move on; only the 4800 try reports its
            // failure loudly.
            keyword = kwp.wakeUp(address, failQuietly = i < USB_BAUDS.lastIndex, maxTries = TRIES_PER_BAUD)
            // E.g. 1281 or 2025 ends the search; any other keyword is thrown as unsupported and
            // the next rate is tried.
            if (keyword == 1281 || keyword >= 2000) break
            throw IllegalStateException("Unsupported protocol KW $keyword")
        } catch (e: Exception) {
            if (i == USB_BAUDS.lastIndex) return usbLinkLost(iface, R.string.log_usb_connect_failed, e)
        }
    }
    if (keyword >= 2000) {
        log(s(R.string.log_usb_kw2000, addr, keyword))
        return connectKwp2000(address)
    }
    val dialog = KW1281Dialog(kwp, address) { log(it) }
    try {
        iface.readTimeoutMs = BLOCK_TIMEOUT_MS
        val ident = synchronized(protocolLock) { dialog.connect() }
        // The link may have been dropped while the ident was read; the dialog is then not
        // published.
        if (link !== iface) return
        tester = dialog
        log(s(R.string.log_usb_ident, addr, ident))
        _connectionStatus.value = ConnectionStatus(true, ConnectionMode.USB, s(R.string.status_connected_usb))
        startUsbPolling(iface, dialog)
    } catch (e: Exception) {
        usbLinkLost(iface, R.string.log_usb_connect_failed, e)
    }
}

/** Logs why the link on [iface] ended and disconnects, unless something else replaced or closed it already. */
private fun DiagnosticsEngine.usbLinkLost(iface: KlineInterface, res: Int, e: Exception) {
    if (link !== iface) return
    log(s(res, e.message ?: e.toString()), isError = true)
    disconnect()
}

/** Reads [liveGroups] in turn under [protocolLock], with keep-alive exchanges between the rounds. */
private fun DiagnosticsEngine.startUsbPolling(iface: KlineInterface, dialog: KW1281Dialog) {
    pollJob = scope.launch {
        // Groups that answered NAK, so each refusal is logged once per polling job.
        val refused = mutableSetOf<Int>()
        try {
            while (isActive) {
                val readings = LinkedHashMap<TelemetryField, Float>()
                for (group in liveGroups.value) {
                    // isActive is checked inside the lock, so a job cancelled while it waited
                    // sends no further exchange.
                    val block = synchronized(protocolLock) { if (!isActive) return@launch; dialog.groupRead(group) }
                    if (block is NakBlock && refused.add(group)) log(s(R.string.log_usb_group_refused, "%03d".format(group)), isError = true)
                    if (block !is GroupReadResponseBlock) continue
                    val mapping = GroupTelemetry.fromSensorValues(block.sensorValues)
                    mapping.fields.forEach { (field, reading) -> readings[field] = reading.value }
                    // A value takes its field's label when its text and sensor ID match a mapped
                    // reading's source; otherwise the third value gets numbered label 3.
                    val values = block.sensorValues.mapIndexed { i, v ->
                        val field = mapping.fields.values.firstOrNull { it.source == "$v (S${v.sensorID})" }?.field
                        (field?.let { s(FIELD_LABELS.getValue(it)) } ?: s(R.string.usb_value_label, i + 1)) to v.toString()
                    }
                    _groupValues.value = _groupValues.value + (group to values)
                    _groupTitles.value = _groupTitles.value + (group to s(R.string.usb_group_title, "%03d".format(group), "%02X".format(dialog.controllerAddress)))
                    // Only the first configured group feeds the live values.
                    if (group == liveGroups.value.firstOrNull()) _liveValues.value = values
                }
                // Applied once per round; a later group's reading replaces an earlier one for the
                // same field.
                applyReadings(readings)
                repeat(2) {
                    delay(KEEP_ALIVE_MS)
                    synchronized(protocolLock) { if (!isActive) return@launch; dialog.keepAlive() }
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so a cancelled job ends as cancelled and is not reported as a lost link.
            throw e
        } catch (e: Exception) {
            // Cancelled by disconnect(), whose closing of the port is what failed here.
            if (isActive) usbLinkLost(iface, R.string.log_usb_link_lost, e)
        }
    }
}

internal fun DiagnosticsEngine.readUsbDtcs() {
    val codes = usbFaultCodes { it.readFaultCodes() } ?: return
    log(s(R.string.log_dtc_read, codes.size))
    codes.forEach { log("${it.code} ${it.title}") }
}

internal fun DiagnosticsEngine.clearUsbDtcs() {
    if (usbFaultCodes { it.clearFaultCodes() } != null) log(s(R.string.log_dtc_cleared))
}

/** Runs a fault-code exchange under [protocolLock] and publishes the codes it returns. */
private fun DiagnosticsEngine.usbFaultCodes(exchange: (KW1281Dialog) -> List<FaultCode>): List<DtcCode>? {
    // Both the K-line link and the KW1281 dialog must be present, otherwise nothing is sent.
    val iface = link as? KlineInterface
    val dialog = tester
    if (iface == null || dialog == null) {
        log(s(R.string.log_not_connected), isError = true)
        return null
    }
    val codes = try {
        synchronized(protocolLock) { exchange(dialog) }
    } catch (e: UnableToProceedException) {
        log(s(R.string.log_cmd_send_error, e.message ?: ""), isError = true)
        return null
    } catch (e: Exception) {
        usbLinkLost(iface, R.string.log_usb_link_lost, e)
        return null
    }
    val system = s(R.string.usb_module, "%02X".format(dialog.controllerAddress))
    // Bit 0x80 marks a code intermittent: status 0xA3 gives "warning", 0x23 "danger"; the detail
    // is the FaultCode text after its first " - ", or all of it without one.
    return codes.map { fc ->
        val intermittent = fc.status and 0x80 != 0
        vagDtc(fc.dtc, system, if (intermittent) "warning" else "danger",
            s(if (intermittent) R.string.dtc_status_intermittent else R.string.dtc_status_static) + " · " + fc.toString().substringAfter(" - "))
    }.also { _dtcList.value = it }
}
