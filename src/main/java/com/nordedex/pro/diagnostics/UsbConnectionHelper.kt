package com.nordedex.pro.diagnostics

import android.app.Activity
import android.hardware.usb.UsbDevice

// SKELETON: filled by the USB K-line work (issue 7).
class UsbConnectionHelper(private val activity: Activity) {
    fun register() {}
    fun unregister() {}
    /** USB serial devices the app can open. */
    fun serialDevices(): List<UsbDevice> = emptyList()
    /** Asks for permission if needed, opens the device and connects the engine to [address] over it. */
    fun open(device: UsbDevice, engine: DiagnosticsEngine, address: Int = 1) { TODO("issue 7 $device $engine $address") }
}
