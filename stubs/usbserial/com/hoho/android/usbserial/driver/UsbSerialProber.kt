// Stands in for usb-serial-for-android's UsbSerialProber (the library is not served here): knows the
// FTDI FT232R family only.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice

class UsbSerialProber private constructor() {
    fun probeDevice(device: UsbDevice): UsbSerialDriver? =
        if (device.vendorId == FtdiSerialDriver.VENDOR_FTDI && device.productId in FtdiSerialDriver.PRODUCTS) FtdiSerialDriver(device) else null

    companion object {
        fun getDefaultProber() = UsbSerialProber()
    }
}
