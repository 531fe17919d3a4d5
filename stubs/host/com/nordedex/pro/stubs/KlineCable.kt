// Stand-in (test class path) for a USB K-line (KKL) cable: an FTDI FT232R device added to Robolectric's
// ShadowUsbManager with permission; ShadowKlineConnection (registered by `shadows=` in
// src/test/resources/robolectric.properties) plays the chip's side of the UsbDeviceConnection, and the
// K-line behind it carries the KW1281 control units of KlineEcu.kt. KlineCable.plugIn / unplug attach and
// remove it, announcing it with the system's attach / detach broadcasts.
package com.nordedex.pro.stubs

import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.abs
import kotlin.math.roundToInt
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

object KlineCable {
    @Volatile internal var line: KLine? = null
        private set

    /** Attaches the cable (permission granted) with a fresh engine 01 and cluster 17 behind it. */
    fun plugIn(context: Context): UsbDevice {
        unplug(context)
        val bulk = { address: Int -> UsbEndpoint(address, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) }
        val intf = UsbInterface(0, 0, "FT232R USB UART", 0xFF, 0xFF, 0xFF).apply { setEndpoints(arrayOf(bulk(0x81), bulk(0x02))) }
        val config = UsbConfiguration(1, null, 0x80, 45).apply { setInterfaces(arrayOf(intf)) }
        val device = UsbDevice.Builder("/dev/bus/usb/001/007", 0x0403, 0x6001, 0, 0, 0, "FTDI", "FT232R USB UART", "6.00",
            arrayOf(config), SERIAL, false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String?) = SERIAL })
        line = KLine(device, KlineEcu.car())
        shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        return device
    }

    /** Pulls the cable: transfers on its connections fail from now on. */
    fun unplug(context: Context) {
        val l = line ?: return
        line = null
        l.unplug()
        shadowOf(context.getSystemService(UsbManager::class.java)).removeUsbDevice(l.device)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, l.device))
    }

    private const val SERIAL = "KL7S01"
}

/** The FT232R and its K-line: baud and break from control transfers, the RX FIFO for bulk IN. */
internal class KLine(val device: UsbDevice, private val ecus: List<KlineEcu>) {
    private val lock = ReentrantLock()
    private val arrived = lock.newCondition()
    @Volatile var plugged = true
        private set
    /** Bytes for the tester, each with the time it has fully arrived, in time order. */
    private val rx = ArrayList<Pair<Long, Int>>()
    private var baud = 9600
    private var latencyMs = 16L
    private var lineLow = false
    /** Start of the 5-baud address byte being received, and the line's level changes since (time, low). */
    private var addressStart = 0L
    private val edges = mutableListOf<Pair<Long, Boolean>>()

    init {
        for (e in ecus) e.emit = { b, at -> lock.withLock { toTester(garble(b, e.baud, baud), at + byteNs(e.baud)) } }
    }

    fun unplug() = lock.withLock { plugged = false; arrived.signalAll() }

    fun control(request: Int, value: Int, index: Int): Int = lock.withLock {
        if (!plugged) return -1
        when (request) {
            // Request 0 acts only on value 1 here, purging the RX buffer. On an FT232R, value 0
            // resets the chip and value 2 purges TX, but both do nothing here.
            0 -> if (value == 1) rx.clear()
            3 -> baud = (24_000_000.0 / ((value and 0x3FFF) * 8 + EIGHTHS[(value shr 14) or ((index and 1) shl 2)])).roundToInt()
            // Only the break bit (0x4000) of this data-characteristics request is used here. The
            // data bits, parity and stop bits in the rest of value are ignored, whereas an FT232R
            // applies them.
            4 -> setLine(value and 0x4000 != 0, System.nanoTime())
            9 -> latencyMs = (value and 0xFF).coerceAtLeast(1).toLong()
        }
        0
    }

    /** Break on/off: the tester bit-bangs the 5-baud address (7O1, 200 ms a bit) with it. */
    private fun setLine(low: Boolean, now: Long) {
        if (low && !lineLow) {
            if (addressStart == 0L || now - addressStart > 12 * BIT_NS) {
                addressStart = now
                edges.clear()
                ecus.forEach { it.reset() }
                rx.removeAll { it.first > now }
            }
            toTester(0x00, now)
        }
        if (low != lineLow) edges += now to low
        lineLow = low
        if (low || addressStart == 0L || now - addressStart < 9 * BIT_NS - BIT_NS / 4) return
        val start = addressStart
        addressStart = 0L
        var byte = 0
        for (k in 0 until 8) {
            val mid = start + (2 * k + 3) * BIT_NS / 2
            if (edges.lastOrNull { it.first <= mid }?.second != true) byte = byte or (1 shl k)
        }
        if (Integer.bitCount(byte) % 2 == 1) ecus.firstOrNull { it.address == byte and 0x7F }?.wake(start + 10 * BIT_NS + W1_NS)
    }

    /** Bulk OUT: every byte goes out at the tester's baud, comes back as the K-line echo and reaches the ECUs. */
    fun write(buf: ByteArray, off: Int, len: Int): Int = lock.withLock {
        if (!plugged) return -1
        var t = System.nanoTime()
        for (i in off until off + len) {
            val b = buf[i].toInt() and 0xFF
            t += byteNs(baud)
            toTester(b, t)
            for (e in ecus) e.receive(garble(b, baud, e.baud), t)
        }
        len
    }

    /** Bulk IN: two status bytes, then what has arrived; status only once the latency timer runs out. */
    fun read(buf: ByteArray, off: Int, len: Int, timeoutMs: Int): Int = lock.withLock {
        val deadline = System.nanoTime() + (if (timeoutMs > 0) minOf(timeoutMs.toLong(), latencyMs) else latencyMs) * 1_000_000
        while (true) {
            if (!plugged) return -1
            val now = System.nanoTime()
            val next = rx.firstOrNull()?.first
            // Bytes are returned as soon as the first one is due. A real FT232R instead holds a
            // part-filled packet until its latency timer expires.
            if (next != null && next <= now || now >= deadline) break
            arrived.awaitNanos(minOf(next ?: deadline, deadline) - now)
        }
        buf[off] = 0x01
        // These two status bytes are fixed here, whereas an FT232R's change with its modem lines
        // and with line events such as a received break.
        buf[off + 1] = 0x60
        var n = 2
        val now = System.nanoTime()
        while (n < len && rx.isNotEmpty() && rx[0].first <= now) buf[off + n++] = rx.removeAt(0).second.toByte()
        n
    }

    private fun toTester(b: Int, at: Long) {
        var i = rx.size
        while (i > 0 && rx[i - 1].first > at) i--
        rx.add(i, at to b)
        arrived.signalAll()
    }

    private fun byteNs(baud: Int) = 10 * 1_000_000_000L / baud

    /** What a UART at [rxBaud] makes of a byte sent at [txBaud]: sampled mid-bit at its own rate. */
    private fun garble(b: Int, txBaud: Int, rxBaud: Int): Int {
        if (abs(txBaud - rxBaud) * 100 <= rxBaud * 3) return b
        var r = 0
        for (k in 0 until 8) {
            val bit = when (val i = ((k + 1.5) * txBaud / rxBaud).toInt()) { 0 -> 0; in 1..8 -> (b shr (i - 1)) and 1; else -> 1 }
            r = r or (bit shl k)
        }
        return r
    }

    private companion object {
        const val BIT_NS = 200_000_000L
        /** W1: the ECU's pause after the address before the sync byte. */
        const val W1_NS = 250_000_000L
        /** FT232R divisor eighths by their 3-bit code. */
        val EIGHTHS = intArrayOf(0, 4, 2, 1, 3, 5, 6, 7)
    }
}

/** The chip's side of a UsbDeviceConnection opened on the cable; other devices' transfers fail. */
@Implements(UsbDeviceConnection::class)
class ShadowKlineConnection {
    @RealObject private lateinit var real: UsbDeviceConnection
    private var closed = false
    private val line by lazy { KlineCable.line?.takeIf { it.device == ReflectionHelpers.getField<UsbDevice>(real, "mDevice") } }
    private fun line() = line?.takeUnless { closed }

    @Implementation fun claimInterface(intf: UsbInterface, force: Boolean) = line()?.plugged == true
    @Implementation fun releaseInterface(intf: UsbInterface) = true
    @Implementation fun close() { closed = true }

    @Implementation
    fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int) =
        line()?.control(request, value, index) ?: -1

    @Implementation
    fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, offset: Int, length: Int, timeout: Int) =
        line()?.control(request, value, index) ?: -1

    @Implementation
    fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int) =
        bulkTransfer(endpoint, buffer, 0, length, timeout)

    @Implementation
    fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        val l = line() ?: return -1
        return if (endpoint.direction == UsbConstants.USB_DIR_IN) l.read(buffer, offset, length, timeout) else l.write(buffer, offset, length)
    }
}
