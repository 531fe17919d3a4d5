package com.nordedex.pro.kw1281

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection

// SKELETON: filled by the USB K-line work (issue 7).
class BreakController(private val connection: UsbDeviceConnection, private val device: UsbDevice, private val chip: ChipType) {
    fun setBreak(on: Boolean) { TODO("issue 7 $on") }
}
