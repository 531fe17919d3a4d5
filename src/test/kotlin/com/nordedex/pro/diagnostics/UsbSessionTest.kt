/*
 * Plugs in the simulated K-line cable and opens it without a module address. The engine must
 * connect over USB, log the ident, and read two codes with catalog titles. It must then fill
 * measuring group 1 and telemetry RPM, and disconnect when the cable is unplugged.
 */
package com.nordedex.pro.diagnostics

import android.app.Activity
import android.os.Looper
import com.nordedex.pro.stubs.KlineCable
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UsbSessionTest {
    /**
     * Polls every 50 ms and fails with the given label after 20 s.
     */
    private fun waitFor(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!ok()) {
            assertTrue(what, System.currentTimeMillis() < end)
            Thread.sleep(50)
        }
    }

    @Test
    fun cableConnectsEngine01ReadsItsCodesAndGroupsAndUnpluggingDisconnects() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        FaultCodeCatalog.init(activity)
        KlineCable.plugIn(activity)
        val helper = UsbConnectionHelper(activity).apply { register() }
        val engine = DiagnosticsEngine()

        // Unlike the Pro test, no address argument is passed here.
        helper.open(helper.serialDevices().single(), engine)
        waitFor("connected") { engine.connectionStatus.value.isConnected }
        assertEquals(ConnectionMode.USB, engine.connectionStatus.value.mode)
        assertTrue(engine.logs.value.any { "06A906018KL" in it.text })

        runBlocking { engine.readDtcs() }
        assertEquals(listOf("16684" to "Random/Multiple Cylinder Misfire Detected", "00532" to "Supply Voltage B+"),
            engine.dtcList.value.map { it.code to it.title })

        // The first entry of group 1 is labelled RPM and its text ends in " rpm".
        waitFor("group 1") { engine.groupValues.value[1].orEmpty().isNotEmpty() }
        val rpm = engine.groupValues.value.getValue(1)[0]
        assertEquals("RPM", rpm.first)
        assertTrue(rpm.second, rpm.second.endsWith(" rpm"))
        // Telemetry must carry RPM from the USB session, at 800 or above.
        waitFor("telemetry") { TelemetryField.RPM in engine.liveFields.value && engine.telemetry.value.rpm >= 800f }

        KlineCable.unplug(activity)
        // Runs pending main-looper work so the unplug reaches the helper before the wait starts.
        shadowOf(Looper.getMainLooper()).idle()
        waitFor("disconnected") { !engine.connectionStatus.value.isConnected }
        helper.unregister()
    }
}
