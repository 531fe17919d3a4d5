// Stands in for usb-serial-for-android's UsbSerialDriver (the library is not served here): a USB device
// with its serial ports.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice

interface UsbSerialDriver {
    val device: UsbDevice
    val ports: List<UsbSerialPort>
}
