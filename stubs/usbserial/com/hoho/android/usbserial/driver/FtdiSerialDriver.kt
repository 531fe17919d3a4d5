// Stands in for usb-serial-for-android's FtdiSerialDriver (the library is not served here): FT232R
// serial work over a UsbDeviceConnection. Vendor control transfers set the line and modem lines; each
// bulk IN packet starts with two modem/line status bytes, which read() strips.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import java.io.IOException

class FtdiSerialDriver(override val device: UsbDevice) : UsbSerialDriver {
    override val ports: List<UsbSerialPort> = listOf(FtdiSerialPort())

    inner class FtdiSerialPort : UsbSerialPort {
        override val driver: UsbSerialDriver get() = this@FtdiSerialDriver
        private var connection: UsbDeviceConnection? = null
        private lateinit var readEndpoint: UsbEndpoint
        private lateinit var writeEndpoint: UsbEndpoint

        // Unlike the library, which throws when the port is already open, this stub claims the
        // interface again.
        override fun open(connection: UsbDeviceConnection) {
            val intf = device.getInterface(0)
            if (!connection.claimInterface(intf, true)) throw IOException("Could not claim the FTDI interface")
            for (i in 0 until intf.endpointCount) {
                val ep = intf.getEndpoint(i)
                if (ep.type != UsbConstants.USB_ENDPOINT_XFER_BULK) continue
                if (ep.direction == UsbConstants.USB_DIR_IN) readEndpoint = ep else writeEndpoint = ep
            }
            this.connection = connection
            control(SIO_RESET, 0, 0)
            // 1 ms latency: K-line protocols wait for every single byte.
            control(SIO_SET_LATENCY_TIMER, 1, 0)
        }

        private fun connection() = connection ?: throw IOException("Port not open")

        private fun control(request: Int, value: Int, index: Int) {
            val r = connection().controlTransfer(REQTYPE_HOST_TO_DEVICE, request, value, index, null, 0, USB_TIMEOUT_MS)
            if (r < 0) throw IOException("FTDI control transfer $request failed: $r")
        }

        override fun read(dest: ByteArray, timeout: Int): Int {
            val c = connection()
            val packet = ByteArray(readEndpoint.maxPacketSize)
            val deadline = System.currentTimeMillis() + timeout
            while (true) {
                val n = c.bulkTransfer(readEndpoint, packet, minOf(packet.size, dest.size + STATUS_BYTES), timeout)
                if (n < 0) return n
                if (n > STATUS_BYTES) {
                    packet.copyInto(dest, 0, STATUS_BYTES, n)
                    return n - STATUS_BYTES
                }
                if (System.currentTimeMillis() >= deadline) return 0
            }
        }

        override fun write(src: ByteArray, timeout: Int) {
            val c = connection()
            var off = 0
            while (off < src.size) {
                val n = c.bulkTransfer(writeEndpoint, src, off, minOf(src.size - off, writeEndpoint.maxPacketSize), timeout)
                if (n <= 0) throw IOException("USB write failed: $n")
                off += n
            }
        }

        // There are no argument checks here, unlike the library, which rejects a baud rate of zero
        // or less with IllegalArgumentException; in this stub a baud rate of zero divides by zero.
        override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
            // FT232R: 3 MHz / divisor, the divisor in eighths; the eighths go in a scrambled 3-bit code.
            val eighths = (3_000_000 * 8 + baudRate / 2) / baudRate
            val code = FRACTION_CODE[eighths and 7]
            control(SIO_SET_BAUD_RATE, (eighths shr 3) or ((code and 3) shl 14), code shr 2)
            val stop = when (stopBits) { 1 -> 0; 3 -> 1; else -> 2 }
            control(SIO_SET_DATA, dataBits or (parity shl 8) or (stop shl 11), 0)
        }

        override fun setDTR(value: Boolean) = modem(0x0101, value)
        override fun setRTS(value: Boolean) = modem(0x0202, value)

        private fun modem(mask: Int, on: Boolean) {
            control(SIO_MODEM_CTRL, (mask and 0xFF00) or (if (on) mask and 0xFF else 0), 0)
        }

        // This stub returns silently on a closed port and leaves the connection open, unlike the
        // library, which throws when the port is already closed and closes the connection.
        override fun close() {
            val c = connection ?: return
            connection = null
            try { c.releaseInterface(device.getInterface(0)) } catch (_: Exception) {}
        }
    }

    companion object {
        const val VENDOR_FTDI = 0x0403
        /** FT232R/FT232BM (6001) and FT-X (6015) single-port chips. */
        val PRODUCTS = setOf(0x6001, 0x6015)
        const val REQTYPE_HOST_TO_DEVICE = 0x40
        const val SIO_RESET = 0
        const val SIO_MODEM_CTRL = 1
        const val SIO_SET_BAUD_RATE = 3
        const val SIO_SET_DATA = 4
        const val SIO_SET_LATENCY_TIMER = 9
        /** SIO_SET_DATA bit holding the TX line low (break). */
        const val SIO_SET_BREAK = 0x4000
        const val STATUS_BYTES = 2
        const val USB_TIMEOUT_MS = 5000
        private val FRACTION_CODE = intArrayOf(0, 3, 2, 4, 1, 5, 6, 7)
    }
}
