/*
 * Plain JVM tests of how the engine parses adapter replies. decodePid pulls one PID value out of
 * noisy multi-line text, and parseMode03 turns stored-code answers into code strings.
 */
package com.nordedex.pro.diagnostics

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ElmAnswerTest {
    private val engine = DiagnosticsEngine()

    @Test
    fun pidValuesComeFromTheirOwnDataLine() = with(engine) {
        // Status lines such as SEARCHING... are skipped. 1A F8 is 6904, and divided by four that
        // gives 1726.
        assertEquals(1726f, decodePid(0x0C, "SEARCHING...\r41 0C 1A F8 \r\r"))
        // When two data lines are present, the first wins: hex 32 is 50.
        assertEquals(50f, decodePid(0x0D, "41 0D 32\r\n41 0D 33\r\n"))
        assertEquals(90f, decodePid(0x05, "41 05 82"))
        assertEquals(14f, decodePid(0x42, "41 42 36 B0"))
        assertEquals(0.797f, decodePid(0x0B, "41 0B B5")!!, 0.001f)
        // B5 yields a positive value, while the lower byte 5A yields exactly zero.
        assertEquals(0f, decodePid(0x0B, "41 0B 5A"))
        // No value is returned for NO DATA, for a line missing a byte, or for a line belonging to
        // another PID.
        assertNull(decodePid(0x0C, "NO DATA\r"))
        assertNull(decodePid(0x0C, "41 0C 1A"))
        assertNull(decodePid(0x0C, "41 0D 32"))
    }

    @Test
    fun mode03CodesFromKlineAndCanAnswers() = with(engine) {
        // Each 43 line carries byte pairs, one code per pair. All-zero pairs are padding and are
        // dropped, and all lines are joined.
        assertEquals(listOf("P0171", "P0420", "P0300", "P1144"),
            parseMode03("SEARCHING...\r43 01 71 04 20 03 00\r43 11 44 00 00 00 00\r\r"))
        assertEquals(emptyList<String>(), parseMode03("43 00 00 00 00 00 00\r"))
        assertEquals(emptyList<String>(), parseMode03("NO DATA\r"))
        assertEquals(listOf("P0420"), parseMode03("43 01 04 20\r"))
        // CAN form: a length line, numbered frames, and a count byte 03 after 43. The top two bits
        // of each pair's first byte pick the letter, so 41 23 is C0123 and C1 00 is U0100.
        assertEquals(listOf("P0171", "C0123", "U0100"),
            parseMode03("00A\r0: 43 03 01 71 41 23\r1: C1 00 00 00 00 00 00\r"))
    }
}
