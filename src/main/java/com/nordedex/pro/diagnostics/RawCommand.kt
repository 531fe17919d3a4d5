/*
 * Sends a typed hex command: the simulator returns a mock reply, while USB parses the hex and
 * sends it as a custom KW1281 block under protocolLock. Each path logs the text both ways, and
 * refused cases return markers such as NOT_CONNECTED, NOT_SUPPORTED or DEMO_LOCKED.
 */
package com.nordedex.pro.diagnostics

import com.nordedex.pro.Edition
import com.nordedex.pro.R
import com.nordedex.pro.kw1281.Utils
import kotlinx.coroutines.delay

/** Toores hex-käsk: simulaatoris mock-vastus, USB-l KW1281 testeri kaudu. */
internal suspend fun DiagnosticsEngine.rawCommand(command: String): String {
    // Trimming and upper-casing first lets the log, simulator and parser all see one form, so " 1a
    // 02 " becomes "1A 02".
    val normalized = command.trim().uppercase()
    log("> $normalized", outgoing = true)
    if (_connectionStatus.value.mode == ConnectionMode.MOCK) {
        delay(80)
        val simResponse = simulateRawResponse(normalized)
        log("< $simResponse")
        return simResponse
    }
    if (_connectionStatus.value.mode != ConnectionMode.USB) return "NOT_CONNECTED"
    // A set kw2000 connection blocks raw sending, since raw blocks only work over KW1281.
    if (kw2000 != null) {
        log(s(R.string.log_raw_only_kw1281), isError = true)
        return "NOT_SUPPORTED"
    }
    synchronized(protocolLock) {
        val activeTester = tester ?: return "NOT_CONNECTED"
        return try {
            val bytes = parseHex(normalized)
            if (bytes == null) {
                log("Vigane heksasisend: $normalized", isError = true)
                return "Vigane heksasisend: $normalized"
            }
            // Demoversioonis on rawCommandTitle poolt tuvastatud käsud lukus.
            if (Edition.isDemo() && rawCommandTitle(bytes) != null) {
                demoBlocked(R.string.demo_feature_raw_write)
                return "DEMO_LOCKED"
            }
            val answer = activeTester.sendCustomBlock(bytes)
            // A null answer becomes readable text, not an error.
            val result = if (answer == null) "(vastust polnud)" else Utils.dumpBytes(answer).trim()
            log("< $result")
            result
        } catch (e: Exception) {
            log(s(R.string.log_cmd_send_error, e.message ?: ""), isError = true)
            "ERROR: ${e.message}"
        }
    }
}
