/*
 * Tests KW2000Dialog against two ports. The first is a module of the MockKwp2000Car simulator,
 * woken by break calls that spell out its 5-baud address. The second is FeedPort, which echoes
 * each write and then plays fixed frames with checksums. The cases cover each module's session
 * answer, refusals as NegativeResponseException, waiting out a pending reply, explicit length
 * bytes and the checks on reply addresses.
 */
package com.nordedex.pro.kw1281

import java.util.concurrent.TimeoutException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class KW2000DialogTest {
    /** A module of the simulator, woken by its 5-baud address bits and wake-up reads without the bit timing. */
    private fun simulator(address: Int, baud: Int = 10400): KW2000Dialog {
        val port = MockKwp2000Port(MockKwp2000Car.modules())
        // Break on means the line is pulled low. The sequence is idle, a start bit, eight address
        // bits LSB first with break on for each 0 bit, and a stop bit; address 0x01 gives false,
        // true, false, seven trues, false.
        port.setBaudRate(baud)
        (listOf(false, true) + (0 until 8).map { (address shr it) and 1 == 0 } + false).forEach(port::setBreak)
        repeat(4) { port.readByte() }
        return dialog(port, address)
    }

    private fun dialog(port: KlinePort, address: Int) = KW2000Dialog(KwpCommon(port) { }, address) { }.apply { p3 = 0; p4 = 0 }

    /** Echoes what is written and then answers with the given frames, a checksum added to each. */
    private class FeedPort(vararg frames: List<Int>) : KlinePort {
        private val echo = ArrayDeque<Byte>()
        /**
         * The checksum is the low byte of the frame's sum: 82 F1 02 7E 00 sums to 0x1F3, so F3 is
         * appended.
         */
        private val feed = ArrayDeque(frames.flatMap { it + (it.sum() and 0xFF) }.map { it.toByte() })
        override var readTimeoutMs = 100
        override var writeTimeoutMs = 100
        /**
         * Echoes are read first, so the dialog reads its own request back before the frames, which
         * are fed whatever was sent.
         */
        override fun readByte(timeoutMs: Int) = echo.removeFirstOrNull() ?: feed.removeFirstOrNull() ?: throw TimeoutException()
        override fun writeByteRaw(b: Byte) = echo.addLast(b)
        override fun setBreak(on: Boolean) {}
        override fun clearReceiveBuffer() {}
        override fun setBaudRate(baudRate: Int) {}
        override fun close() {}
    }

    @Test
    fun simulatorModulesTakeTheirSessionsAndRefusalsBecomeNegativeResponses() {
        assertEquals(listOf("10 89", "10 84 14", "10 85", "10 89"),
            listOf(0x01 to 9600, 0x03 to 10400, 0x15 to 10400, 0x17 to 10400).map { (a, b) -> simulator(a, b).openDiagnosticSession() })
        val abs = simulator(0x03)
        fun refusal() = assertThrows(NegativeResponseException::class.java) { abs.readMemoryByAddress(0, 16) }.kwp2000Message.describeService()
        assertEquals("readMemoryByAddress NAK conditionsNotCorrectOrRequestSequenceError", refusal())
        abs.openDiagnosticSession()
        assertEquals("readMemoryByAddress NAK serviceNotSupported", refusal())
        // A 70-byte body goes out with an explicit length byte, which the simulator reads.
        val cluster = simulator(0x17).apply { openDiagnosticSession() }
        assertEquals(0x7E, cluster.sendReceive(DiagnosticService.testerPresent, ByteArray(70)).service)
    }

    @Test
    fun pendingRepliesAreWaitedOutExplicitLengthsReadAndAddressesChecked() {
        // Format 0x83 carries addresses and 3 body bytes, and 7F 1A 78 is the pending reply to
        // readEcuIdentification. Format 0x80 has length 0, so the explicit length 04 follows; 5A
        // is 1A plus 0x40, and the body after it is returned.
        val port = FeedPort(listOf(0x83, 0xF1, 0x01, 0x7F, 0x1A, 0x78), listOf(0x80, 0xF1, 0x01, 0x04, 0x5A, 0x94, 0x41, 0x42))
        assertEquals(listOf<Byte>(0x94.toByte(), 0x41, 0x42), dialog(port, 0x01).readEcuIdentification(0x94).first)
        val wrongSrc = assertThrows(IllegalStateException::class.java) {
            // Source 02 answers a dialog opened for address 01.
            dialog(FeedPort(listOf(0x82, 0xF1, 0x02, 0x7E, 0x00)), 0x01).sendReceive(DiagnosticService.testerPresent, byteArrayOf(0))
        }
        assertTrue(wrongSrc.message!!.contains("SrcAddress: 02"))
        val wrongDest = assertThrows(IllegalStateException::class.java) {
            dialog(FeedPort(listOf(0x82, 0xF2, 0x01, 0x7E, 0x00)), 0x01).sendReceive(DiagnosticService.testerPresent, byteArrayOf(0))
        }
        assertTrue(wrongDest.message!!.contains("DestAddress: F2"))
        // Replies without addresses pass unchecked.
        assertEquals(0x7E, dialog(FeedPort(listOf(0x02, 0x7E, 0x00)), 0x01).sendReceive(DiagnosticService.testerPresent, byteArrayOf(0)).service)
    }
}
