/*
 * Exercises KW1281Dialog over a scripted K-line. Line echoes every tester byte and complements the
 * tester's block bytes. On the tester's end byte it starts the next canned reply, releasing one
 * reply byte per tester write. The tests check the exact bytes written, the acknowledgement of
 * multi-block answers, NAK handling and the rejection of broken blocks.
 */
package com.nordedex.pro.kw1281

import java.util.concurrent.TimeoutException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class KW1281DialogTest {
    /** A K-line with a scripted ECU: echoes the tester, complements its block bytes, then sends the next reply. */
    private class Line(vararg replies: List<Int>) : KlinePort {
        private val replies = ArrayDeque(replies.toList())
        val wire = mutableListOf<Int>()
        var spoilComplement = false
        private val rx = ArrayDeque<Int>()
        private val block = mutableListOf<Int>()
        private val sending = ArrayDeque<Int>()
        override var readTimeoutMs = 0
        override var writeTimeoutMs = 0
        override fun readByte(timeoutMs: Int) = (rx.removeFirstOrNull() ?: throw TimeoutException("Read timed out")).toByte()
        override fun writeByteRaw(b: Byte) {
            val v = b.toInt() and 0xFF
            wire += v
            rx += v
            // While a reply is going out, each tester write (its complement of the last reply
            // byte) releases the next reply byte. After the reply's end byte the queue is empty,
            // so the next write opens a new tester block.
            if (sending.isNotEmpty()) {
                rx += sending.removeFirst()
                return
            }
            block += v
            // block[0] counts every byte but the end byte, so a block of length 4 gets four
            // complements and its fifth byte (03) brings the reply. spoilComplement flips bit 0 of
            // each complement.
            if (block.size <= block[0]) rx += v.inv() and 0xFF xor (if (spoilComplement) 1 else 0)
            else {
                block.clear()
                sending += replies.removeFirst()
                rx += sending.removeFirst()
            }
        }
        override fun setBreak(on: Boolean) {}
        override fun clearReceiveBuffer() {}
        override fun setBaudRate(baudRate: Int) {}
        override fun close() {}
    }

    private fun dialog(line: Line) = KW1281Dialog(KwpCommon(line) {}, 1) {}
    /**
     * For example, block(4, 0x09) is [3, 4, 9, 3]: the length byte counts itself, the counter, the
     * title and the data, but not the end byte.
     */
    private fun block(counter: Int, vararg titleAndData: Int) = listOf(titleAndData.size + 2, counter) + titleAndData.toList() + 3
    private fun complements(b: List<Int>) = b.dropLast(1).map { it.inv() and 0xFF }

    @Test
    fun blocksAreFramedComplementedAndCounted() {
        val group = block(2, 0xE7, 1, 200, 20, 5, 10, 190)
        val ack = block(4, 0x09)
        val line = Line(group, ack)
        val d = dialog(line)

        val answer = d.groupRead(1) as GroupReadResponseBlock
        assertEquals(listOf(1 to 800f, 5 to 90f), answer.sensorValues.map { it.sensorID to it.number })
        d.keepAlive()

        // Only tester writes are in wire. They are the request with counter 1, the complements of
        // the group block (counter 2), keepAlive's ACK with counter 3, and its complements of the
        // ECU's ACK (counter 4).
        assertEquals(listOf(4, 1, 0x29, 1, 3) + complements(group) + listOf(3, 3, 0x09, 3) + complements(ack), line.wire)
    }

    @Test
    fun answersSpanningBlocksAreAcknowledgedUntilTheEcuSendsAck() {
        val line = Line(block(2, 0xFC, 0x41, 0x2C, 0xA3), block(4, 0xFC, 0xFF, 0xFF, 0x88), block(6, 0x09))
        assertEquals(listOf(FaultCode(16684, 0xA3)), dialog(line).readFaultCodes())
        // 0x412C is 16684, and the second block's FF FF 88 entry yields no fault. After the 4-byte
        // request and the 6 complements of the first reply, the tester's ACK with counter 3
        // fetches the next block.
        assertEquals(listOf(3, 3, 0x09, 3), line.wire.subList(4 + 6, 4 + 6 + 4))
    }

    @Test
    fun nakAnswersGiveNullFalseOrRefusal() {
        val d = dialog(Line(block(2, 0x0A), block(4, 0x0A), block(6, 0x0A)))
        assertNull(d.sendCustomBlock(listOf(0x29, 0x63)))
        assertFalse(d.login(12345, 0))
        assertTrue(runCatching { d.readFaultCodes() }.exceptionOrNull() is UnableToProceedException)
    }

    @Test
    fun brokenBlocksAreRejected() {
        fun failure(line: Line, call: (KW1281Dialog) -> Unit = { it.groupRead(1) }) =
            runCatching { call(dialog(line)) }.exceptionOrNull()?.message.orEmpty()

        assertTrue(failure(Line(block(5, 0xE7, 1, 200, 20))).startsWith("Block counter 05, expected 02"))
        assertTrue(failure(Line(block(2, 0xE7, 1, 200, 20).dropLast(1) + 0x00)).startsWith("Block end byte 00"))
        assertTrue(failure(Line(block(2, 0xE7, 1, 200))).contains("multiple of 3"))
        assertTrue(failure(Line(block(2, 0x02, 0x8D, 0, 5, 0x41))).contains("GroupReadResponseWithTextBlock"))
        assertTrue(failure(Line(block(2, 0x09)).apply { spoilComplement = true }).startsWith("Received complement"))
    }
}
