package com.nordedex.pro.diagnostics

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import com.nordedex.pro.R
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Serial port profile: the ELM327 adapter's RFCOMM service. */
private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
private const val AT_TIMEOUT_MS = 3_000L
/** The first OBD request after ATSP0 waits for the adapter's protocol search. */
private const val OBD_TIMEOUT_MS = 10_000L

/** Mode 01 PIDs polled each cycle and the field each one fills. */
private val OBD_PIDS = listOf(
    0x0C to TelemetryField.RPM, 0x0D to TelemetryField.SPEED, 0x05 to TelemetryField.COOLANT,
    0x11 to TelemetryField.THROTTLE, 0x04 to TelemetryField.LOAD, 0x0F to TelemetryField.INTAKE,
    0x10 to TelemetryField.MAF, 0x42 to TelemetryField.BATTERY, 0x0B to TelemetryField.BOOST
)

/** Bluetooth OBD: ELM327 adapter at [address] over RFCOMM SPP, set up, then polled. */
internal suspend fun DiagnosticsEngine.connectRealBluetooth(address: String) = withContext(Dispatchers.IO) {
    disconnect()
    log(s(R.string.bt_log_connecting, address))
    val ident = try {
        // No context reaches the engine; the default adapter is the one BluetoothManager hands out.
        @Suppress("DEPRECATION")
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: throw IOException(s(R.string.bt_no_adapter))
        val socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID)
        link = socket
        socket.connect()
        val answers = listOf("ATZ", "ATE0", "ATL0", "ATSP0").map { cmd -> log(cmd, outgoing = true); elm(cmd) }
        answers[0].lines().map { it.trim() }.filter { it.isNotEmpty() && it != "ATZ" }.joinToString(" ")
    } catch (e: Exception) {
        disconnect()
        log(s(R.string.bt_log_failed, address, e.message ?: e.javaClass.simpleName), isError = true)
        return@withContext
    }
    _connectionStatus.value = ConnectionStatus(true, ConnectionMode.BLUETOOTH, s(R.string.bt_status_connected, ident))
    log(s(R.string.bt_log_ident, ident))
    pollJob = scope.launch {
        try {
            while (isActive) {
                applyReadings(OBD_PIDS.mapNotNull { (pid, field) ->
                    decodePid(pid, elm("01%02X".format(pid), OBD_TIMEOUT_MS))?.let { field to it }
                }.toMap())
                delay(300)
            }
        } catch (e: IOException) {
            if (isActive) lost(e)
        }
    }
}

internal fun DiagnosticsEngine.readObdDtcs() = obd {
    val codes = parseMode03(elm("03", OBD_TIMEOUT_MS))
    _dtcList.value = codes.map { code ->
        val n = code.drop(1).toIntOrNull()
        val vag = if (code[0] != 'P' || n == null) null else if (n < 1000) 16384 + n else 16408 + n
        DtcCode(
            code = code,
            title = vag?.let { FaultCodeCatalog.lookup(it) } ?: s(R.string.dtc_unknown_title),
            system = s(R.string.bt_dtc_system),
            severity = "warning",
            status = s(R.string.bt_dtc_stored),
            description = vag?.let { "%05d".format(it) } ?: ""
        )
    }
    log(s(R.string.log_dtc_read, codes.size))
}

internal fun DiagnosticsEngine.clearObdDtcs() = obd {
    val answer = elm("04", OBD_TIMEOUT_MS)
    if (obdLines(answer).any { it.firstOrNull() == 0x44 }) {
        _dtcList.value = emptyList()
        log(s(R.string.log_dtc_cleared))
    } else log(s(R.string.log_cmd_send_error, answer.trim()), isError = true)
}

private inline fun DiagnosticsEngine.obd(exchange: () -> Unit) = try { exchange() } catch (e: IOException) { lost(e) }

private fun DiagnosticsEngine.lost(e: IOException) {
    log(s(R.string.bt_log_lost, e.message ?: e.javaClass.simpleName), isError = true)
    disconnect()
}

/** Sends one command and returns the adapter's answer up to its ">" prompt. */
private fun DiagnosticsEngine.elm(cmd: String, timeoutMs: Long = AT_TIMEOUT_MS): String = synchronized(protocolLock) {
    val socket = link as? BluetoothSocket ?: throw IOException(s(R.string.log_not_connected))
    socket.outputStream.run { write("$cmd\r".toByteArray()); flush() }
    val input = socket.inputStream
    val answer = StringBuilder()
    val deadline = System.currentTimeMillis() + timeoutMs
    var c = 0
    while (c != '>'.code) {
        if (!socket.isConnected) throw IOException(s(R.string.status_disconnected))
        if (input.available() > 0) {
            c = input.read()
            if (c < 0) throw IOException(s(R.string.status_disconnected))
            if (c != '>'.code) answer.append(c.toChar())
        } else if (System.currentTimeMillis() > deadline) throw IOException(s(R.string.bt_no_answer))
        else Thread.sleep(10)
    }
    answer.toString()
}

/**
 * An ELM327 answer's data lines as bytes. Text lines ("SEARCHING...", "BUS INIT: ...OK", "OK",
 * "NO DATA", the ident) drop out; CAN frame numbers ("0: ") are cut off.
 */
internal fun DiagnosticsEngine.obdLines(answer: String): List<List<Int>> = answer.split('\r', '\n')
    .mapNotNull { line -> parseHex(line.substringAfter(':'))?.map { it.toInt() and 0xFF } }

/** One mode 01 PID's value in the field's unit (boost: manifold pressure above ambient, bar). */
internal fun DiagnosticsEngine.decodePid(pid: Int, answer: String): Float? {
    val b = obdLines(answer).firstOrNull { it.size > 2 && it[0] == 0x41 && it[1] == pid } ?: return null
    val a = b[2].toFloat()
    val ab = b.getOrNull(3)?.let { a * 256 + it }
    return when (pid) {
        0x0D -> a
        0x05, 0x0F -> a - 40
        0x04, 0x11 -> a * 100 / 255
        0x0B -> ((a - 101.3f) / 100).coerceAtLeast(0f)
        0x0C -> ab?.div(4)
        0x10 -> ab?.div(100)
        0x42 -> ab?.div(1000)
        else -> null
    }
}

/**
 * Mode 03 answer to P/C/B/U codes. K-line cars send lines of "43" and three codes padded with
 * 0000; CAN sends "43", a count and the codes, split into numbered frames when long.
 */
internal fun DiagnosticsEngine.parseMode03(answer: String): List<String> {
    val lines = obdLines(answer)
    val messages = if (answer.split('\r', '\n').any { it.getOrNull(1) == ':' }) listOf(lines.flatten()) else lines
    return messages.filter { it.firstOrNull() == 0x43 }.flatMap { m ->
        val data = if (m.size == 7) m.drop(1) else m.drop(2).take(2 * (m.getOrNull(1) ?: 0))
        data.chunked(2).filter { it.size == 2 && it[0] + it[1] > 0 }
            .map { (x, y) -> "%c%d%X%02X".format("PCBU"[x shr 6], (x shr 4) and 3, x and 15, y) }
    }
}
