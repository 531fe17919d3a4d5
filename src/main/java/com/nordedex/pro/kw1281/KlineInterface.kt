package com.nordedex.pro.kw1281

import android.hardware.usb.UsbDeviceConnection
import com.hoho.android.usbserial.driver.UsbSerialPort
import java.io.IOException
import java.util.concurrent.TimeoutException

/**
 * USB / K-line bridge wrapping a [UsbSerialPort].
 *
 * BREAK signalling is routed through [BreakController], which is set up
 * for the given [ChipType].
 */
class KlineInterface(
    val port: UsbSerialPort,
    val connection: UsbDeviceConnection,
    val chip: ChipType,
) : KlinePort {

    companion object {
        const val DEFAULT_TIMEOUT_MS = 8000
    }

    private val breakController = BreakController(connection, port.driver.device, chip)

    // Bulk-read buffer; bytes delivered by the last read are handed out
    // one at a time, tracking the actual delivered count.
    private val readBuffer = ByteArray(64)
    private var bufferedPos = 0
    private var bufferedCount = 0

    override var readTimeoutMs: Int = DEFAULT_TIMEOUT_MS
    override var writeTimeoutMs: Int = DEFAULT_TIMEOUT_MS

    private var _baudRate: Int = 10400

    override fun readByte(timeoutMs: Int): Byte {
        val start = System.currentTimeMillis()
        while (true) {
            // Buffered bytes are served before the port is read again.
            if (bufferedPos < bufferedCount) {
                return readBuffer[bufferedPos++]
            }
            bufferedCount = 0
            bufferedPos = 0
            // Each call may wait up to timeoutMs, so a read returning 0 early leaves the overall
            // wait slightly past timeoutMs.
            val n = port.read(readBuffer, timeoutMs)
            when {
                n > 0 -> { bufferedCount = n; bufferedPos = 0 }
                n < 0 -> throw IOException("USB read error: $n")
                else -> {
                    val elapsed = System.currentTimeMillis() - start
                    // TimeoutException here is the java.util.concurrent one, not an IOException.
                    if (elapsed >= timeoutMs) throw TimeoutException("Read timed out")
                    // n == 0 before the deadline: read again.
                }
            }
        }
    }

    override fun writeByteRaw(b: Byte) {
        // One USB write per byte; inter-byte delays are the caller's job.
        port.write(byteArrayOf(b), writeTimeoutMs)
    }

    override fun setBreak(on: Boolean) {
        breakController.setBreak(on)
    }

    override fun clearReceiveBuffer() {
        // The local buffer is reset too, or stale bytes would be served before the drained ones.
        bufferedPos = 0
        bufferedCount = 0
        // Drain whatever the chip's RX FIFO already holds.
        val scratch = ByteArray(64)
        try {
            // Stops at the first read returning 0 within 30 ms, or at any error.
            while (port.read(scratch, 30) > 0) { /* discard */ }
        } catch (_: Exception) {
            // Ignored
        }
    }

    override fun setBaudRate(baudRate: Int) {
        // Remembered so setParity keeps the rate; before any call it is 10400.
        _baudRate = baudRate
        // Standard UART framing (8N1) for the K-line wire.
        port.setParameters(baudRate, 8, 1, 0)
    }

    /**
     * Changes the parity at the current baud rate; `parity` is passed
     * as-is to [UsbSerialPort.setParameters].
     */
    fun setParity(parity: Int) {
        port.setParameters(_baudRate, 8, 1, parity)
    }

    /**
     * Ports without DTR/RTS support are silently ignored.
     */
    fun setDtr(on: Boolean) { try { port.setDTR(on) } catch (_: UnsupportedOperationException) {} }
    fun setRts(on: Boolean) { try { port.setRTS(on) } catch (_: UnsupportedOperationException) {} }

    override fun close() {
        // Closed separately so the connection closes even if the port close fails.
        try { port.close() } catch (_: Exception) {}
        try { connection.close() } catch (_: Exception) {}
    }
}
