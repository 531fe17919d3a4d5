package com.nordedex.pro.kw1281

/**
 * The byte-level transport a KW1281 / KW2000 dialog needs from an
 * underlying USB-serial / K-line bridge.
 *
 * [readByte] defaults to [readTimeoutMs] as its timeout.
 */
interface KlinePort : AutoCloseable {
    var readTimeoutMs: Int
    var writeTimeoutMs: Int

    /**
     * The default is read on each call, so changes to readTimeoutMs apply to the next read.
     */
    fun readByte(timeoutMs: Int = readTimeoutMs): Byte
    fun writeByteRaw(b: Byte)
    fun setBreak(on: Boolean)
    fun clearReceiveBuffer()
    fun setBaudRate(baudRate: Int)

    override fun close()
}
