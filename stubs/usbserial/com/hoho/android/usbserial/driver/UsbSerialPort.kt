// Stands in for usb-serial-for-android's UsbSerialPort (the library is not served here): only the
// members this app calls.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDeviceConnection

interface UsbSerialPort {
    val driver: UsbSerialDriver
    /** Claims the port's interface on [connection] and resets the chip. */
    fun open(connection: UsbDeviceConnection)
    /** Data bytes read within [timeout] ms (0 when none came), or a negative value on a USB error. */
    fun read(dest: ByteArray, timeout: Int): Int
    fun write(src: ByteArray, timeout: Int)
    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int)
    fun setDTR(value: Boolean)
    fun setRTS(value: Boolean)
    fun close()
}
