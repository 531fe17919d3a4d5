package com.nordedex.pro.diagnostics

import com.nordedex.pro.Edition
import com.nordedex.pro.R
import com.nordedex.pro.kw1281.KW1281Dialog
import com.nordedex.pro.kw1281.NegativeResponseException
import com.nordedex.pro.kw1281.Utils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// A KW1281 EEPROM read asks for this many bytes per block.
private const val EEPROM_BLOCK = 16
private const val MAX_DUMP = 1024
// Log lines that carry a module's ident (its address, then the ident), newest wins in the saved data.
private val IDENT_LINES = listOf(R.string.log_kwp_ident, R.string.log_usb_ident)

/** Logs and throws a refusal, by the app or the ECU; its message is for the user. */
private fun DiagnosticsEngine.refuse(res: Int, vararg args: Any): Nothing {
    val text = s(res, *args)
    log(text, isError = true)
    error(text)
}

private fun DiagnosticsEngine.number(text: String, range: IntRange, res: Int, radix: Int = 10): Int =
    text.trim().toIntOrNull(radix)?.takeIf { it in range } ?: refuse(res, text)

private fun DiagnosticsEngine.workshop(text: String) = if (text.isBlank()) 0 else number(text, 0..99999, R.string.pro_bad_number)

private fun DiagnosticsEngine.kw1281(): KW1281Dialog = tester ?: refuse(R.string.pro_needs_kw1281)

/** The module address typed in hex (00-FF). */
internal fun DiagnosticsEngine.moduleAddress(text: String): Int = number(text, 0..0xFF, R.string.pro_bad_address, 16)

/**
 * Reads [lengthText] bytes from the hex address [addressText] in the open session: memory by address
 * over KWP2000, the EEPROM over KW1281 (after the cluster's security access when it refuses at first).
 */
internal fun DiagnosticsEngine.readMemory(addressText: String, lengthText: String): MemoryDump {
    val address = number(addressText, 0..0xFFFFFF, R.string.pro_bad_address, 16)
    val length = number(lengthText, 1..MAX_DUMP, R.string.pro_bad_length)
    val dump = synchronized(protocolLock) {
        if (kw2000 != null) try {
            readKwp2000Memory(address, length)
        } catch (e: NegativeResponseException) {
            refuse(R.string.pro_ecu_refused, e.kwp2000Message.describeService())
        } else {
            val t = kw1281()
            // KW1281 sends a 16-bit address.
            if (address > 0xFFFF) refuse(R.string.pro_bad_address, addressText)
            val bytes = (0 until length step EEPROM_BLOCK).flatMap { offset ->
                val count = minOf(EEPROM_BLOCK, length - offset)
                t.readEeprom(address + offset, count)
                    ?: t.takeIf { offset == 0 && it.securityAccess() }?.readEeprom(address, count)
                    ?: refuse(R.string.pro_ecu_refused, "NAK")
            }
            MemoryDump("KW1281 EEPROM", address, bytes)
        }
    }
    log(s(R.string.pro_dump_read, dump.bytes.size, "%06X".format(address)))
    return dump
}

/** 16 bytes a line: address, hex, ASCII. */
internal fun MemoryDump.hexLines(): List<String> = bytes.chunked(16).mapIndexed { i, line ->
    "%06X  ".format(address + 16 * i) + Utils.dumpBytes(line) +
        line.joinToString("") { b -> (b.toInt() and 0xFF).let { if (it in 0x20..0x7E) it.toChar().toString() else "." } }
}

internal fun DiagnosticsEngine.login(codeText: String, workshopText: String): String {
    val code = number(codeText, 0..0xFFFF, R.string.pro_bad_number)
    val workshop = workshop(workshopText)
    val ok = synchronized(protocolLock) { kw1281().login(code, workshop) }
    if (!ok) refuse(R.string.pro_login_refused)
    return s(R.string.pro_login_ok).also { log(it) }
}

internal enum class AdaptationStep { READ, TEST, SAVE }

/** Reads the channel, tests [valueText] on it, or saves it (an ECU write, locked in the demo). */
internal fun DiagnosticsEngine.adaptation(step: AdaptationStep, channelText: String, valueText: String, workshopText: String): String {
    val channel = number(channelText, 0..0xFF, R.string.pro_bad_number)
    val value = if (step == AdaptationStep.READ) 0 else number(valueText, 0..0xFFFF, R.string.pro_bad_number)
    val workshop = workshop(workshopText)
    if (step == AdaptationStep.SAVE && Edition.isDemo()) {
        demoBlocked(R.string.demo_feature_ecu_write)
        error(s(R.string.log_demo_blocked, s(R.string.demo_feature_ecu_write)))
    }
    val answer = synchronized(protocolLock) {
        val t = kw1281()
        when (step) {
            AdaptationStep.READ -> t.adaptationRead(channel)
            AdaptationStep.TEST -> t.adaptationTest(channel, value)
            AdaptationStep.SAVE -> t.adaptationSave(channel, value, workshop)
        }
    } ?: refuse(R.string.pro_ecu_refused, "NAK")
    return s(R.string.pro_adaptation_value, channel, answer).also { log(it) }
}

/** The security access that opens the cluster's (VDO) protected functions. */
internal fun DiagnosticsEngine.unlockCluster(): String {
    if (!synchronized(protocolLock) { kw1281().securityAccess() }) refuse(R.string.pro_unlock_refused)
    return s(R.string.pro_unlock_ok).also { log(it) }
}

/** The service channels of [channelsText], comma or space separated. */
private fun DiagnosticsEngine.serviceChannels(channelsText: String): List<Int> =
    channelsText.split(',', ' ').filter { it.isNotBlank() }.map { number(it, 0..0xFF, R.string.pro_bad_number) }
        .ifEmpty { refuse(R.string.pro_bad_number, channelsText) }

/**
 * Sets each service channel to [valueText]: login when a code is given, then per channel read the
 * old value, test, save (not sent in the demo: blocked), read back and verify.
 */
internal fun DiagnosticsEngine.serviceReset(channelsText: String, valueText: String, workshopText: String, loginText: String): List<ServiceResetOutcome> {
    val channels = serviceChannels(channelsText)
    val value = number(valueText, 0..0xFFFF, R.string.pro_bad_number)
    val workshop = workshop(workshopText)
    val code = loginText.takeIf { it.isNotBlank() }?.let { number(it, 0..0xFFFF, R.string.pro_bad_number) }
    val demo = Edition.isDemo()
    val outcomes = synchronized(protocolLock) {
        val t = kw1281()
        if (code != null && !t.login(code, workshop)) refuse(R.string.pro_login_refused)
        channels.map { channel ->
            val old = t.adaptationRead(channel)
            val tested = t.adaptationTest(channel, value) != null
            val saved = !demo && tested && t.adaptationSave(channel, value, workshop) != null
            val back = t.adaptationRead(channel)
            ServiceResetOutcome(channel, old, tested, saved, back, saved && back == value, blocked = demo)
        }
    }
    outcomes.forEach { log(describe(it)) }
    if (demo) demoBlocked(R.string.demo_feature_ecu_write)
    return outcomes
}

internal fun DiagnosticsEngine.describe(o: ServiceResetOutcome): String {
    fun mark(b: Boolean) = if (b) "✓" else "✗"
    return s(R.string.pro_reset_outcome, o.channel, o.oldValue ?: "—", mark(o.tested), mark(o.saved), o.readBack ?: "—", mark(o.verified)) +
        if (o.blocked) " " + s(R.string.pro_reset_blocked) else ""
}

/** Saves the connection, the last ident, [dump] and [outcomes] as a text file; the message names its path. */
internal fun DiagnosticsEngine.saveProData(sessionLog: SessionLog?, dump: MemoryDump?, outcomes: List<ServiceResetOutcome>, workshopText: String): String {
    val patterns = IDENT_LINES.map { res ->
        val (before, between, after) = s(res, "\u0001", "\u0002").split('\u0001', '\u0002')
        Regex(Regex.escape(before) + "\\S+" + Regex.escape(between) + ".*" + Regex.escape(after), RegexOption.DOT_MATCHES_ALL)
    }
    val ident = logs.value.lastOrNull { line -> patterns.any { it.matches(line.text) } }?.text
    val text = buildString {
        appendLine(_connectionStatus.value.message)
        if (workshopText.isNotBlank()) appendLine(s(R.string.pro_workshop) + ": " + workshopText.trim())
        ident?.let { appendLine(it) }
        dump?.let { d ->
            appendLine("${d.kind} %06X, %d B".format(d.address, d.bytes.size))
            d.hexLines().forEach { appendLine(it) }
        }
        outcomes.forEach { appendLine(describe(it)) }
    }
    val name = "pin7_pro_" + SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date()) + ".txt"
    val path = sessionLog?.saveFile(name, text) ?: refuse(R.string.pro_save_failed)
    return s(R.string.pro_saved, path).also { log(it) }
}
