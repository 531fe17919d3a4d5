/*
 * Sets or clears a break through a USB control transfer so the K-line can be held low for each bit
 * of the 5-baud address.
 */
package com.nordedex.pro.kw1281

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import com.hoho.android.usbserial.driver.FtdiSerialDriver
import java.io.IOException

/**
 * Holds the K-line low (break) or releases it with the chip's own control transfer, so that
 * [KwpCommon] can bit-bang the 5-baud address. The line settings stay 8N1.
 */
class BreakController(private val connection: UsbDeviceConnection, private val device: UsbDevice, private val chip: ChipType) {
    fun setBreak(on: Boolean) {
        val r = when (chip) {
            // The value keeps 8 data bits and adds the break flag only when on.
            ChipType.FTDI -> connection.controlTransfer(
                FtdiSerialDriver.REQTYPE_HOST_TO_DEVICE, FtdiSerialDriver.SIO_SET_DATA,
                8 or (if (on) FtdiSerialDriver.SIO_SET_BREAK else 0), 0, null, 0, FtdiSerialDriver.USB_TIMEOUT_MS
            )
        }
        // A negative control transfer result means the USB transfer failed.
        if (r < 0) throw IOException("Break control transfer to ${device.productName ?: device.deviceName} failed: $r")
    }
}
