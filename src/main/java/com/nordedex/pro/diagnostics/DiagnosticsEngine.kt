package com.nordedex.pro.diagnostics

import com.nordedex.pro.AppRes
import com.nordedex.pro.Edition
import com.nordedex.pro.R
import com.nordedex.pro.kw1281.KW1281Dialog
import com.nordedex.pro.kw1281.KW2000Dialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the connection to the car (simulator, USB K-line or Bluetooth OBD) and publishes what it
 * reads. Every log line also goes to [onUserLog].
 */
class DiagnosticsEngine(private val onUserLog: (String) -> Unit = {}) {
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    internal val _connectionStatus = MutableStateFlow(ConnectionStatus(false, ConnectionMode.MOCK))
    val connectionStatus: StateFlow<ConnectionStatus> = _connectionStatus
    internal val _dtcList = MutableStateFlow<List<DtcCode>>(emptyList())
    val dtcList: StateFlow<List<DtcCode>> = _dtcList
    internal val _telemetry = MutableStateFlow(TelemetryData())
    val telemetry: StateFlow<TelemetryData> = _telemetry
    internal val _liveFields = MutableStateFlow<Set<TelemetryField>>(emptySet())
    val liveFields: StateFlow<Set<TelemetryField>> = _liveFields
    /** Labelled values of the first live group (USB). */
    internal val _liveValues = MutableStateFlow<List<Pair<String, String>>>(emptyList())
    val liveValues: StateFlow<List<Pair<String, String>>> = _liveValues
    internal val _groupValues = MutableStateFlow<Map<Int, List<Pair<String, String>>>>(emptyMap())
    val groupValues: StateFlow<Map<Int, List<Pair<String, String>>>> = _groupValues
    internal val _groupTitles = MutableStateFlow<Map<Int, String>>(emptyMap())
    val groupTitles: StateFlow<Map<Int, String>> = _groupTitles
    private val _liveGroups = MutableStateFlow(listOf(1, 2, 3))
    val liveGroups: StateFlow<List<Int>> = _liveGroups
    private val _demoPrompt = MutableStateFlow<Int?>(null)
    /** String resource naming the locked feature the user asked for, or null. */
    val demoPrompt: StateFlow<Int?> = _demoPrompt
    private val _logs = MutableStateFlow<List<LogMessage>>(emptyList())
    val logs: StateFlow<List<LogMessage>> = _logs

    @Volatile
    var everHadLiveData = false
        internal set

    /** Held while a block exchange is running, so that exchanges never interleave on the wire. */
    internal val protocolLock = Any()
    @Volatile internal var tester: KW1281Dialog? = null
    @Volatile internal var kw2000: KW2000Dialog? = null
    @Volatile internal var kw2000Address = 0
    /** The open transport (USB K-line or Bluetooth socket), closed by [disconnect]. */
    @Volatile internal var link: AutoCloseable? = null
    /** The loop that keeps the current connection's data moving. */
    internal var pollJob: Job? = null

    /** Live data from a real car is locked in the demo edition; the simulator stays open. */
    val liveDataLocked: Boolean
        get() = Edition.isDemo() && _connectionStatus.value.let { it.isConnected && it.mode != ConnectionMode.MOCK }

    fun setLiveGroups(groups: List<Int>) {
        _liveGroups.value = groups
    }

    fun showDemoLimit(res: Int) {
        _demoPrompt.value = res
    }

    fun dismissDemoPrompt() {
        _demoPrompt.value = null
    }

    internal fun demoBlocked(res: Int) {
        log(s(R.string.log_demo_blocked, s(res)), isError = true)
        showDemoLimit(res)
    }

    fun userLog(text: String) = log(text)

    internal fun log(text: String, isError: Boolean = false, outgoing: Boolean = false) {
        val line = LogMessage(SimpleDateFormat("HH:mm:ss", Locale.US).format(Date()), text, outgoing, isError)
        _logs.update { (it + line).takeLast(MAX_LOG_LINES) }
        onUserLog(text)
    }

    internal fun s(id: Int, vararg args: Any): String = AppRes.str(id, *args)

    fun startInitialConnection() {
        scope.launch { connectSession(ConnectionMode.MOCK, "") }
    }

    /** Reads the fault codes of whatever is connected into [dtcList]. */
    suspend fun readDtcs() = withContext(Dispatchers.IO) {
        val status = _connectionStatus.value
        when {
            !status.isConnected -> log(s(R.string.log_not_connected), isError = true)
            kw2000 != null -> readKwp2000Faults()
            status.mode == ConnectionMode.MOCK -> {
                delay(600)
                _dtcList.value = mockDtcList()
                log(s(R.string.log_dtc_read, _dtcList.value.size))
            }
            status.mode == ConnectionMode.USB -> readUsbDtcs()
            else -> readObdDtcs()
        }
    }

    /** Clears the fault codes of whatever is connected; an ECU write, so locked in the demo. */
    suspend fun clearDtcs() = withContext(Dispatchers.IO) {
        val status = _connectionStatus.value
        when {
            Edition.isDemo() -> demoBlocked(R.string.demo_feature_clear)
            !status.isConnected -> log(s(R.string.log_not_connected), isError = true)
            kw2000 != null -> clearKwp2000Faults()
            status.mode == ConnectionMode.MOCK -> {
                _dtcList.value = emptyList()
                log(s(R.string.log_dtc_cleared))
            }
            status.mode == ConnectionMode.USB -> clearUsbDtcs()
            else -> clearObdDtcs()
        }
    }

    /** Stops every loop, closes the transport, drops what it read and publishes a disconnected status. */
    fun disconnect() {
        pollJob?.cancel()
        pollJob = null
        try { link?.close() } catch (_: Exception) { }
        link = null
        tester = null
        kw2000 = null
        _liveFields.value = emptySet()
        _dtcList.value = emptyList()
        _groupValues.value = emptyMap()
        _groupTitles.value = emptyMap()
        _liveValues.value = emptyList()
        _telemetry.value = TelemetryData()
        _connectionStatus.value = ConnectionStatus(false, _connectionStatus.value.mode, s(R.string.status_disconnected))
    }

    /** Publishes one polling cycle's readings: the fields read are the live ones. */
    internal fun applyReadings(readings: Map<TelemetryField, Float>) {
        _telemetry.value = readings.entries.fold(_telemetry.value) { t, (field, value) -> t.with(field, value) }
        _liveFields.value = readings.keys
        if (readings.isNotEmpty()) everHadLiveData = true
    }

    /** A fault code by its VAG number, with its text from [FaultCodeCatalog]. */
    internal fun vagDtc(vag: Int, system: String, severity: String, status: String, freezeFrame: Map<String, String> = emptyMap()) =
        DtcCode(
            code = "%05d".format(vag),
            title = FaultCodeCatalog.lookup(vag) ?: s(R.string.dtc_unknown_title),
            system = system,
            severity = severity,
            status = status,
            description = FaultCodeCatalog.toPCode(vag),
            freezeFrame = freezeFrame
        )

    // ---- Simulator ----------------------------------------------------------

    internal fun mockDtcList(): List<DtcCode> {
        val engine = s(R.string.sim_module_engine)
        return listOf(
            vagDtc(16486, engine, "warning", s(R.string.dtc_status_intermittent), mapOf(
                s(R.string.dash_rpm) to "2140 rpm",
                s(R.string.dash_speed) to "64 km/h",
                s(R.string.dash_coolant) to "88 °C",
                s(R.string.dash_load) to "41 %"
            )),
            vagDtc(17978, engine, "danger", s(R.string.dtc_status_static)),
            vagDtc(16684, engine, "warning", s(R.string.dtc_status_intermittent), mapOf(
                s(R.string.dash_rpm) to "820 rpm",
                s(R.string.dash_coolant) to "35 °C",
                s(R.string.dash_battery) to "13.9 V"
            ))
        )
    }

    /** Moves every telemetry field around a plausible working point, all of them live. */
    internal fun startMockTelemetryLoop() {
        pollJob?.cancel()
        pollJob = scope.launch(start = CoroutineStart.LAZY) {
            var t = 0.0
            while (isActive) {
                t += 0.5
                fun wave(center: Double, amplitude: Double, period: Double) =
                    (center + amplitude * sin(t / period) + Random.nextDouble(-0.02, 0.02) * amplitude).toFloat()
                val readings = mapOf(
                    TelemetryField.RPM to wave(2200.0, 1300.0, 3.0),
                    TelemetryField.SPEED to wave(70.0, 45.0, 5.0),
                    TelemetryField.COOLANT to wave(88.0, 4.0, 20.0),
                    TelemetryField.INTAKE to wave(32.0, 6.0, 15.0),
                    TelemetryField.BOOST to wave(0.9, 0.7, 3.0),
                    TelemetryField.THROTTLE to wave(35.0, 25.0, 3.0),
                    TelemetryField.LOAD to wave(45.0, 25.0, 4.0),
                    TelemetryField.BATTERY to wave(13.9, 0.3, 10.0),
                    TelemetryField.MAF to wave(25.0, 18.0, 3.0)
                ).mapValues { (field, v) -> v.coerceIn(GroupTelemetry.rangeOf(field)!!) }
                applyReadings(readings)
                delay(500)
            }
        }
        pollJob?.start()
    }

    /**
     * The simulator's answer to a raw block, computed from its title: group read (0x29) gives a
     * measuring block from the current telemetry, fault codes (0x07) the simulated codes, anything
     * else an ACK.
     */
    internal fun simulateRawResponse(command: String): String {
        val bytes = parseHex(command)
            ?: return s(R.string.log_invalid_hex, command).also { log(it, isError = true) }
        val t = _telemetry.value
        val answer: List<Int> = when (bytes[0].toInt() and 0xFF) {
            0x29 -> listOf(
                0xE7,
                1, 200, (t.rpm / 40f).toInt().coerceIn(0, 255),
                5, 10, (t.coolantTemp + 100f).toInt().coerceIn(0, 255),
                7, 100, t.speed.toInt().coerceIn(0, 255),
                6, 100, (t.batteryVoltage * 10f).toInt().coerceIn(0, 255)
            )
            0x07 -> listOf(0xFC) + _dtcList.value.mapNotNull { it.code.toIntOrNull() }
                .ifEmpty { listOf(0xFFFF) }
                .flatMap { listOf(it shr 8, it and 0xFF, if (it == 0xFFFF) 0x88 else 0x23) }
            else -> listOf(0x09)
        }
        return answer.joinToString(" ") { "%02X".format(it) }
    }

    /** Bytes of a hex string such as "29 01" or "2901", or null unless it is whole hex bytes. */
    internal fun parseHex(text: String): List<Byte>? {
        val digits = text.filterNot { it.isWhitespace() }
        if (digits.isEmpty() || digits.length % 2 != 0) return null
        return digits.chunked(2).map { it.toIntOrNull(16)?.toByte() ?: return null }
    }

    /** Name of the ECU write a raw block would make, or null for a read. */
    internal fun rawCommandTitle(bytes: List<Byte>): String? = when (bytes.firstOrNull()?.toInt()?.and(0xFF)) {
        0x05 -> "Clear fault codes"
        0x1A -> "Write EEPROM"
        0x2A -> "Adaptation save"
        else -> null
    }

    private companion object {
        const val MAX_LOG_LINES = 500
    }
}
