/*
 * Runs the engine against a paired Bluetooth adapter stub. One test connects, polls every
 * telemetry field, reads four stored codes with catalog titles and disconnects; the other connects
 * to an address that never answers. FaultCodeCatalog.init must run before readDtcs so the titles
 * resolve.
 */
package com.nordedex.pro.diagnostics

import androidx.test.core.app.ApplicationProvider
import com.nordedex.pro.stubs.Elm327Adapter
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BluetoothSessionTest {
    /**
     * JUnit builds a new instance for each test method, so every test starts with a fresh engine.
     */
    private val engine = DiagnosticsEngine()

    @Test
    fun pairedAdapterConnectsPollsAndReadsCodes() = runBlocking {
        FaultCodeCatalog.init(ApplicationProvider.getApplicationContext())
        engine.connectSession(ConnectionMode.BLUETOOTH, Elm327Adapter.pair())
        assertEquals(ConnectionMode.BLUETOOTH, engine.connectionStatus.value.mode)
        // Bluetooth counts as a real car, so the demo lock on live data must be on right after
        // connecting.
        assertTrue(engine.connectionStatus.value.isConnected && engine.liveDataLocked)
        assertTrue(engine.logs.value.any { "ELM327 v1.5" in it.text })
        // Polls every 50 ms until each TelemetryField has reported at least once, with 15 s as the
        // limit.
        withTimeout(15_000) { while (engine.liveFields.value.size < TelemetryField.entries.size) delay(50) }
        val t = engine.telemetry.value
        // Ranges are used instead of exact readings, and $t puts the whole snapshot into the
        // failure message.
        assertTrue("$t", t.rpm in 800f..2800f && t.coolantTemp >= 40f && t.batteryVoltage in 14f..14.2f)
        engine.readDtcs()
        assertEquals(listOf("P0171", "P0420", "P0300", "P1144"), engine.dtcList.value.map { it.code })
        assertEquals("System Too Lean (Bank 1)", engine.dtcList.value[0].title)
        engine.disconnect()
        // Disconnect must reset telemetry to a default TelemetryData and empty the code list.
        assertEquals(TelemetryData(), engine.telemetry.value)
        assertTrue(engine.dtcList.value.isEmpty())
    }

    @Test
    fun silentAddressLogsTheFailureAndStaysDisconnected() = runBlocking {
        Elm327Adapter.pair()
        // Pairing first creates the adapter. This other address must then fail with a logged error
        // rather than an exception and leave the engine disconnected.
        engine.connectSession(ConnectionMode.BLUETOOTH, "00:11:22:33:44:55")
        assertFalse(engine.connectionStatus.value.isConnected)
        assertTrue(engine.logs.value.last().run { isError && "does not answer" in text })
    }
}
