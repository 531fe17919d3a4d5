/*
 * Reads a block's counter, title and body by position, e.g. 03 01 09 03 gives counter 1, title
 * 0x09 and an empty body.
 */
package com.nordedex.pro.kw1281

/**
 * One KW1281 block as it travels on the wire: length, counter, title, data, end byte (0x03).
 * The length counts every byte but itself.
 */
open class Block(val bytes: List<Byte>) {
    val counter: Int get() = bytes[1].toInt() and 0xFF
    val title: Int get() = bytes[2].toInt() and 0xFF
    /** The data between the title and the end byte. */
    val body: List<Byte> get() = bytes.subList(3, bytes.size - 1)

    override fun toString(): String = Utils.dumpBytes(bytes).trim()
}
