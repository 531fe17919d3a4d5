/*
 * Checks that Pro memory reads and service resets validate their input first, then require a
 * session, and pass ECU refusals on as IllegalStateException messages. refusal returns the thrown
 * message, so each check pins the exact wording.
 */
package com.nordedex.pro.diagnostics

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProActionsTest {
    private val engine = DiagnosticsEngine()

    private fun refusal(action: () -> Any) = assertThrows(IllegalStateException::class.java) { action() }.message

    @Test
    fun memoryReadRefusesBadInputNoSessionAndPassesOnTheEcuRefusal() = runBlocking {
        assertEquals("Not a hex address: “ZZ”", refusal { engine.readMemory("ZZ", "16") })
        // 1000000 is valid hex but is still refused as an address, so the digit count or value is
        // limited.
        assertEquals("Not a hex address: “1000000”", refusal { engine.readMemory("1000000", "16") })
        // Length must be 1 to 1024; both zero and a non-number fail.
        assertEquals("Length must be 1 to 1024: “0”", refusal { engine.readMemory("00", "0") })
        assertEquals("Length must be 1 to 1024: “x”", refusal { engine.readMemory("00", "x") })
        // Valid input with no session fails only now, so validation comes before the session
        // check.
        assertEquals("Connect a KW1281 module over USB first", refusal { engine.readMemory("00", "16") })
        engine.startInitialConnection()
        withTimeout(5000) { engine.connectionStatus.first { it.isConnected } }
        engine.connectKwp2000(0x17)
        // On module 17 the simulator refuses F8 and its NAK name is passed on. Lower-case f0 is
        // accepted and dumped as one row.
        assertEquals("The ECU refused: readMemoryByAddress NAK requestOutOfRange", refusal { engine.readMemory("F8", "16") })
        assertEquals(listOf("0000F0  00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 ................"),
            engine.readMemory("f0", "16").hexLines())
        // Refusals are also logged as errors, not only thrown.
        assertEquals(true, engine.logs.value.any { it.isError && it.text == "Not a hex address: “ZZ”" })
    }

    @Test
    fun serviceResetRefusesBadChannelsAndValuesBeforeTalkingToTheEcu() {
        // Channels may be separated by commas, spaces or both. A bad channel or an out-of-range
        // value fails before the session check.
        assertEquals("Not a valid number: “x”", refusal { engine.serviceReset("2, x", "0", "", "") })
        assertEquals("Not a valid number: “70000”", refusal { engine.serviceReset("40", "70000", "", "") })
        assertEquals("Connect a KW1281 module over USB first", refusal { engine.serviceReset("40 41", "0", "", "") })
    }
}
