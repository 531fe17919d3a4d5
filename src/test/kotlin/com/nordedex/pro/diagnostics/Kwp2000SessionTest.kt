/*
 * Follows a KWP2000 session on the simulator to module 01. The wake-up at 10400 baud fails and the
 * session opens at 9600. The ident is logged, three codes are read, and a memory read passes a
 * seed-key security step. Opening the session must clear the codes and live fields gathered before
 * it.
 */
package com.nordedex.pro.diagnostics

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Kwp2000SessionTest {
    @Test
    fun engineModuleWakesAt9600ReadsFaultsAndMemoryBehindSeedKey() = runBlocking {
        val engine = DiagnosticsEngine()
        engine.startInitialConnection()
        withTimeout(5000) { engine.connectionStatus.first { it.isConnected && it.mode == ConnectionMode.MOCK } }
        // Waits for live data first, so the empty check after connecting proves the session
        // cleared it.
        withTimeout(5000) { engine.liveFields.first { it.isNotEmpty() } }
        engine.connectKwp2000(0x01)
        assertTrue(engine.connectionStatus.value.kwp2000)
        assertTrue(engine.dtcList.value.isEmpty() && engine.liveFields.value.isEmpty())
        val log = engine.logs.value.joinToString("\n") { it.text }
        assertTrue(log, "no wake-up at 10400 baud" in log && "10 89 open with address 01 at 9600" in log)
        assertTrue(log, "Ident (1A 94): 038906012AH" in log)
        engine.readDtcs()
        assertEquals(listOf("17849", "17552", "17965"), engine.dtcList.value.map { it.code })
        // The first 16 bytes, taken as text, must equal the expected string.
        assertEquals("038906012AH 1,9l", String(engine.readKwp2000Memory(0, 16).bytes.toByteArray()))
        assertTrue(engine.logs.value.any { it.text.startsWith("Security access: seed 00 00") })
    }
}
