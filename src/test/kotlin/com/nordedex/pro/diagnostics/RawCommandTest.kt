/*
 * Checks how rawCommand routes by connection mode. The simulator answers from the request bytes.
 * Bluetooth, and USB without a tester, return NOT_CONNECTED. USB with a KW1281 tester rejects bad
 * hex, locks writes in the demo, and refuses once a KWP2000 dialog is set. on() forces the status
 * flow, and tester and kw2000 are assigned directly over a mock port.
 */
package com.nordedex.pro.diagnostics

import com.nordedex.pro.R
import com.nordedex.pro.kw1281.KW1281Dialog
import com.nordedex.pro.kw1281.KW2000Dialog
import com.nordedex.pro.kw1281.KwpCommon
import com.nordedex.pro.kw1281.MockKwp2000Port
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RawCommandTest {
    private val engine = DiagnosticsEngine()

    private fun on(mode: ConnectionMode) {
        engine._connectionStatus.value = ConnectionStatus(true, mode)
    }

    private fun lastLine() = engine.logs.value.last()

    @Test
    fun simulatorAnswersFromTheRequest() = runBlocking {
        on(ConnectionMode.MOCK)
        // Surrounding spaces are trimmed before the request is logged as a command; the reply is
        // logged with a < prefix.
        val group = engine.rawCommand(" 29 01 ")
        assertTrue(engine.logs.value.any { it.text == "> 29 01" && it.isCommand })
        assertTrue(group, group.startsWith("E7 "))
        assertEquals("< $group", lastLine().text)
        val codes = engine.rawCommand("07")
        assertTrue(codes, codes.startsWith("FC "))
        // Invalid hex is logged as an error instead of being sent.
        engine.rawCommand("ZZ")
        assertTrue(engine.logs.value.any { it.isError && it.text == "Invalid hex input: ZZ" })
    }

    @Test
    fun neitherSimulatorNorUsbIsNotConnected() = runBlocking {
        on(ConnectionMode.BLUETOOTH)
        assertEquals("NOT_CONNECTED", engine.rawCommand("29 01"))
        on(ConnectionMode.USB) // no tester yet
        assertEquals("NOT_CONNECTED", engine.rawCommand("29 01"))
    }

    @Test
    fun usbRefusesBadHexDemoWritesAndKwp2000Sessions() = runBlocking {
        on(ConnectionMode.USB)
        // The mock port has no canned answers.
        val common = KwpCommon(MockKwp2000Port(emptyMap())) {}
        engine.tester = KW1281Dialog(common, 1) {}
        // Lower-case zz comes back upper-cased, and the line is logged as an error.
        assertEquals("Vigane heksasisend: ZZ", engine.rawCommand("zz"))
        assertTrue(lastLine().isError)
        // The lock answers before any byte goes out.
        assertEquals("DEMO_LOCKED", engine.rawCommand("05"))
        assertEquals(R.string.demo_feature_raw_write, engine.demoPrompt.value)
        // Once kw2000 is also set, raw commands are refused as NOT_SUPPORTED and logged as an
        // error.
        engine.kw2000 = KW2000Dialog(common, 1) {}
        assertEquals("NOT_SUPPORTED", engine.rawCommand("29 01"))
        assertTrue(lastLine().isError)
    }
}
