/*
 * Pins two engine rules. Live data is locked only while connected in a real-car mode. On the
 * simulator, codes are read with catalog titles, but the demo refuses to clear them. The tests
 * write the internal _connectionStatus and _dtcList flows directly to set up each state.
 */
package com.nordedex.pro.diagnostics

import androidx.test.core.app.ApplicationProvider
import com.nordedex.pro.R
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EngineRulesTest {
    private val engine = DiagnosticsEngine()

    @Test
    fun liveDataIsLockedInTheDemoOnlyOnARealCar() {
        assertFalse(engine.liveDataLocked)
        // MOCK stays unlocked, while USB and Bluetooth lock.
        for ((mode, locked) in listOf(ConnectionMode.MOCK to false, ConnectionMode.USB to true, ConnectionMode.BLUETOOTH to true)) {
            engine._connectionStatus.value = ConnectionStatus(true, mode)
            assertEquals(mode.name, locked, engine.liveDataLocked)
        }
        // A disconnected USB status unlocks again, so the lock needs both a connection and a
        // real-car mode.
        engine._connectionStatus.value = ConnectionStatus(false, ConnectionMode.USB)
        assertFalse(engine.liveDataLocked)
    }

    @Test
    fun simulatorReadsCodesAndTheDemoRefusesToClearThem() = runBlocking {
        FaultCodeCatalog.init(ApplicationProvider.getApplicationContext())
        engine.startInitialConnection()
        withTimeout(5000) { engine.connectionStatus.first { it.isConnected } }
        // Emptied first, so the three codes must come from this readDtcs and not from an earlier
        // read.
        engine._dtcList.value = emptyList()
        engine.readDtcs()
        assertEquals(listOf("16486", "17978", "16684"), engine.dtcList.value.map { it.code })
        // Every code must have a catalog title rather than the unknown placeholder, which depends
        // on the init above.
        assertTrue(engine.dtcList.value.none { it.title == engine.s(R.string.dtc_unknown_title) })
        // Clear leaves all three codes and sets demoPrompt to the clear feature's string.
        engine.clearDtcs()
        assertEquals(3, engine.dtcList.value.size)
        assertEquals(R.string.demo_feature_clear, engine.demoPrompt.value)
        // Waits for full polling so the test shows that disconnect empties a populated liveFields.
        withTimeout(5000) { engine.liveFields.first { it.size == TelemetryField.entries.size } }
        engine.disconnect()
        assertFalse(engine.connectionStatus.value.isConnected)
        assertTrue(engine.liveFields.value.isEmpty())
    }
}
