package com.nordedex.pro.diagnostics

import com.nordedex.pro.R
import com.nordedex.pro.kw1281.DiagnosticService
import com.nordedex.pro.kw1281.KW2000Dialog
import com.nordedex.pro.kw1281.KlineInterface
import com.nordedex.pro.kw1281.KlinePort
import com.nordedex.pro.kw1281.KwpCommon
import com.nordedex.pro.kw1281.MockKwp2000Car
import com.nordedex.pro.kw1281.MockKwp2000Port
import com.nordedex.pro.kw1281.NegativeResponseException
import com.nordedex.pro.kw1281.ResponseCode
import com.nordedex.pro.kw1281.UnableToProceedException
import com.nordedex.pro.kw1281.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Each 5-baud try takes about 2.5 s, so a wrong rate or an empty address costs two tries per rate.
private val WAKE_BAUDS = listOf(10400, 9600)
private const val WAKE_TRIES = 2
// Tester present well inside the 5 s a KWP2000 session lasts without a request.
private const val KEEPALIVE_MS = 2000L
// One reply frame holds 63 bytes with the service byte.
private const val MAX_BLOCK = 0x3E
// readEcuIdentification options: VAG's ident, the supplier's software number, the dialog's default.
private val IDENT_OPTIONS = listOf(0x9B, 0x94, 0x00)
// DTCs by status (code, status triplets) for stored and identified codes, then the plain read (pairs).
private val DTC_REQUESTS = listOf(
    DiagnosticService.readDiagnosticTroubleCodesByStatus to bytes(0x02, 0xFF, 0xFF, 0xFF),
    DiagnosticService.readDiagnosticTroubleCodesByStatus to bytes(0x00, 0xFF, 0xFF, 0xFF),
    DiagnosticService.readDiagnosticTroubleCodes to bytes(0xFF),
    DiagnosticService.readDiagnosticTroubleCodes to bytes(0xFF, 0xFF, 0xFF),
)
private val CLEAR_GROUPS = listOf(bytes(0xFF, 0xFF, 0xFF), bytes(0xFF))

private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

/** Opens a KWP2000 session to [address]: the simulator's modules on MOCK, the K-line on USB. */
internal suspend fun DiagnosticsEngine.connectKwp2000(address: Int): Unit = withContext(Dispatchers.IO) {
    val mode = _connectionStatus.value.mode
    val port: KlinePort = if (mode == ConnectionMode.MOCK) MockKwp2000Port(MockKwp2000Car.modules(), logger = { log(it) })
        else (link as? KlineInterface)?.takeIf { mode == ConnectionMode.USB }
            ?: return@withContext log(s(R.string.log_kwp_needs_kline), isError = true)
    val hex = "%02X".format(address)
    pollJob?.cancelAndJoin()
    _dtcList.value = emptyList()
    _liveFields.value = emptySet()
    synchronized(protocolLock) {
        // The line is handed over: an earlier session ends so that the module can be woken anew.
        kw2000?.stopDiagnosticSession()
        kw2000 = null
        runCatching { tester?.endCommunication() }
        tester = null
        val common = KwpCommon(port) { log(it) }
        val baud = WAKE_BAUDS.firstOrNull { baud ->
            port.setBaudRate(baud)
            log(s(R.string.log_kwp_wakeup, hex, baud))
            try {
                common.wakeUp(address, failQuietly = baud != WAKE_BAUDS.last(), maxTries = WAKE_TRIES)
                true
            } catch (_: UnableToProceedException) {
                log(s(R.string.log_kwp_wakeup_failed, baud), isError = true)
                false
            }
        }
        val dialog = baud?.let { KW2000Dialog(common, address) { log(it) } }
        val session = dialog?.openDiagnosticSession()
        if (baud == null || dialog == null || session == null) {
            val reason = if (baud == null) s(R.string.kwp_reason_no_wakeup, WAKE_BAUDS.joinToString("/"))
                else s(R.string.kwp_reason_no_session)
            log(s(R.string.log_kwp_failed, hex, reason), isError = true)
            return@withContext endKwp2000()
        }
        log(s(R.string.log_kwp_session, hex, session, baud))
        val ident = IDENT_OPTIONS.firstNotNullOfOrNull { option ->
            try {
                s(R.string.log_kwp_ident, "%02X".format(option), dialog.readEcuIdentification(option).second.trim('·', ' '))
            } catch (_: Exception) { null }
        }
        log(ident ?: s(R.string.log_kwp_no_ident))
        kw2000 = dialog
        kw2000Address = address
        _connectionStatus.value = ConnectionStatus(true, mode, s(R.string.status_kwp, hex, session), kwp2000 = true)
        // The keep-alive goes through a dialog of its own without a logger, so it does not fill the log.
        val quiet = KW2000Dialog(common, address) { }
        pollJob = scope.launch {
            while (isActive) {
                delay(KEEPALIVE_MS)
                synchronized(protocolLock) { if (kw2000 === dialog) quiet.testerPresent() }
            }
        }
    }
}

internal fun DiagnosticsEngine.readKwp2000Faults() {
    val codes = onKwp2000 { dialog ->
        firstAccepted(DTC_REQUESTS) { (service, body) ->
            dialog.parseDtcResponse(dialog.requestDtcRaw(service, body),
                triplets = service == DiagnosticService.readDiagnosticTroubleCodesByStatus)
        }
    } ?: return
    val system = s(R.string.kwp_system, "%02X".format(kw2000Address))
    // Status bit 7: warning lamp on; bits 6-5 = 01: not present at the time of the request.
    _dtcList.value = codes.map { (code, status) ->
        vagDtc(code, system, if (status and 0x80 != 0) "danger" else "warning",
            s(if (status and 0x60 == 0x20) R.string.dtc_status_intermittent else R.string.dtc_status_static))
    }
    log(s(R.string.log_dtc_read, codes.size))
}

internal fun DiagnosticsEngine.clearKwp2000Faults() {
    onKwp2000 { dialog -> firstAccepted(CLEAR_GROUPS) { dialog.clearDiagnosticInformation(it) } } ?: return
    log(s(R.string.log_dtc_cleared))
    readKwp2000Faults()
}

/** Reads memory by address (security access first where the module asks); throws the ECU's refusal. */
internal fun DiagnosticsEngine.readKwp2000Memory(address: Int, length: Int): MemoryDump = synchronized(protocolLock) {
    val dialog = kw2000 ?: throw IllegalStateException(s(R.string.log_not_connected))
    val bytes = (0 until length step MAX_BLOCK).flatMap { offset ->
        val count = minOf(MAX_BLOCK, length - offset)
        try {
            dialog.readMemoryByAddress(address + offset, count)
        } catch (e: NegativeResponseException) {
            if (e.kwp2000Message.body.getOrNull(1)?.toInt() != ResponseCode.securityAccessDenied.value) throw e
            val seed = dialog.securityAccess(0x41).drop(1)
            val key = seed.map { (it.toInt() xor 0x5A).toByte() }
            log(s(R.string.log_kwp_security, Utils.dumpBytes(seed).trim(), Utils.dumpBytes(key).trim()))
            dialog.securityAccess(0x42, key.toByteArray())
            dialog.readMemoryByAddress(address + offset, count)
        }
    }
    MemoryDump("KWP2000", address, bytes)
}

/**
 * Without a KWP2000 session the simulator goes back to its own car; on USB the KW1281 session was
 * ended for the wake-up, so nothing is left open and the cable is released.
 */
private fun DiagnosticsEngine.endKwp2000() {
    if (_connectionStatus.value.mode != ConnectionMode.MOCK) return disconnect()
    kw2000 = null
    _connectionStatus.value = ConnectionStatus(true, ConnectionMode.MOCK, s(R.string.status_connected_sim))
    startMockTelemetryLoop()
}

/** Runs [call] on the session under the protocol lock; a failure or refusal is logged and gives null. */
private fun <T> DiagnosticsEngine.onKwp2000(call: (KW2000Dialog) -> T): T? = try {
    synchronized(protocolLock) { call(kw2000 ?: throw IllegalStateException(s(R.string.log_not_connected))) }
} catch (e: Exception) {
    val reason = (e as? NegativeResponseException)?.kwp2000Message?.describeService() ?: e.message ?: e.toString()
    log(s(R.string.log_kwp_error, reason), isError = true)
    null
}

/** The first request the ECU accepts; when it refuses them all, its last refusal is thrown. */
private fun <T, R> firstAccepted(requests: List<T>, call: (T) -> R): R {
    var refusal: NegativeResponseException? = null
    for (request in requests) {
        try { return call(request) } catch (e: NegativeResponseException) { refusal = e }
    }
    throw refusal!!
}
