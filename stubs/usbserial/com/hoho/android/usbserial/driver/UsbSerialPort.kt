package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice

// SKELETON: filled by the USB K-line work (issue 7).
interface UsbSerialDriver {
    val device: UsbDevice
}

interface UsbSerialPort {
    val driver: UsbSerialDriver
    fun read(dest: ByteArray, timeout: Int): Int
    fun write(src: ByteArray, timeout: Int)
    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int)
    fun setDTR(value: Boolean)
    fun setRTS(value: Boolean)
    fun close()
}
