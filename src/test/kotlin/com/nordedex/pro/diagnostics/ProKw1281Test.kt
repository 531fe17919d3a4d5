/*
 * Runs the Pro actions through KW1281 over a simulated USB K-line cable to module 17. Covered are
 * memory reads, adaptation read, test and save, login, service reset and saving to downloads.
 * Order matters: the wrong codes and the ECU's NAK come before the accepted login, and writes
 * after login still meet the demo lock.
 */
package com.nordedex.pro.diagnostics

import android.app.Activity
import com.nordedex.pro.stubs.DownloadsProvider
import com.nordedex.pro.stubs.KlineCable
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProKw1281Test {
    private fun refusal(action: () -> Any) = assertThrows(IllegalStateException::class.java) { action() }.message

    @Test
    fun clusterMemoryAdaptationLoginAndResetBlockedInTheDemo() {
        // A plain activity supplies the context that the KlineCable stub and UsbConnectionHelper
        // need.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        KlineCable.plugIn(activity)
        val helper = UsbConnectionHelper(activity).apply { register() }
        val engine = DiagnosticsEngine()
        // 0x17 picks the module. The loop waits up to 20 s for the engine's tester to be set.
        helper.open(helper.serialDevices().single(), engine, 0x17)
        val end = System.currentTimeMillis() + 20_000
        while (engine.tester == null) { assertTrue(System.currentTimeMillis() < end); Thread.sleep(50) }

        val dump = engine.readMemory("10", "20")
        assertEquals(20, dump.bytes.size)
        assertEquals(listOf(0x7A, 0xB7), dump.bytes.take(2).map { it.toInt() and 0xFF })
        // A six-digit address is refused on this session.
        assertEquals("Not a hex address: “010004”", refusal { engine.readMemory("010004", "8") })
        assertEquals("Channel 40: 120", engine.adaptation(AdaptationStep.READ, "40", "", ""))
        assertEquals("The ECU refused: NAK", refusal { engine.adaptation(AdaptationStep.TEST, "40", "0", "") })
        // A wrong code is refused. serviceReset takes a login code as its last argument, and a bad
        // code stops it the same way.
        assertEquals("Login refused by the ECU", refusal { engine.login("12345", "") })
        assertEquals("Login refused by the ECU", refusal { engine.serviceReset("40", "0", "", "11111") })
        assertEquals("Login accepted", engine.login("31415", "4711"))
        // Even after login, the save step is blocked by the demo lock, which names the feature.
        assertEquals("Locked in the demo edition: Writing adaptation values to the ECU",
            refusal { engine.adaptation(AdaptationStep.SAVE, "40", "0", "") })
        // Each channel reports its values with blocked = true, because the write itself is locked
        // in the demo.
        assertEquals(listOf(ServiceResetOutcome(40, 120, true, false, 120, false, blocked = true),
            ServiceResetOutcome(41, 210, true, false, 210, false, blocked = true)),
            engine.serviceReset("40, 41", "0", "", "31415"))
        DownloadsProvider.install()
        // The second line of the saved file names the controller and its part number.
        val saved = engine.saveProData(SessionLog(activity), dump, emptyList(), "").substringAfterLast('/')
        assertTrue(File(DownloadsProvider.dir, saved).readLines()[1].startsWith("Controller 17: 1J0920826KL"))
        helper.unregister()
    }
}
