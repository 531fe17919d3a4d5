/*
 * Stateless helpers that print byte lists as hex or decimal text and set bit 7 of a byte for a
 * chosen parity. Masking each byte with 0xFF prints it as 0–255, so a byte of -1 shows as FF or
 * 255, not as a negative number.
 */
package com.nordedex.pro.kw1281

object Utils {
    /** Hex bytes, each followed by a space: "01 A0 ". */
    fun dumpBytes(bytes: List<Byte>): String =
        bytes.joinToString("") { "%02X ".format(it.toInt() and 0xFF) }

    /** Hex bytes, each preceded by a space: " 01 A0". */
    fun dump(bytes: List<Byte>): String =
        bytes.joinToString("") { " %02X".format(it.toInt() and 0xFF) }

    /** Decimal bytes, each preceded by a space: " 1 160". */
    fun dumpDecimal(bytes: List<Byte>): String =
        bytes.joinToString("") { " ${it.toInt() and 0xFF}" }

    /** Sets bit 7 so that the byte has odd parity (or even parity when asked). */
    fun adjustParity(b: Byte, evenParity: Boolean): Byte {
        val data = b.toInt() and 0x7F
        val odd = Integer.bitCount(data) % 2 == 1
        // Bit 7 is dropped first, so only the low seven bits count: 0x01 has one set bit and gives
        // 0x01 for odd parity and 0x81 for even.
        return if (odd == evenParity) (data or 0x80).toByte() else data.toByte()
    }
}
