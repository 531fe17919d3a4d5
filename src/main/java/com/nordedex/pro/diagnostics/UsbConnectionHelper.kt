/*
 * Lists the attached cables that the usb-serial prober recognises, asks for USB permission when it
 * is missing, and on access opens the first port and launches connectUsb in the engine's scope. A
 * permission request parks device, engine and address in pending until the broadcast answer
 * arrives. A successful open records them in opened so a later detach can log and drop the link.
 * register must run before open for the answer to be received.
 */
package com.nordedex.pro.diagnostics

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import com.hoho.android.usbserial.driver.UsbSerialProber
import com.nordedex.pro.R
import com.nordedex.pro.kw1281.ChipType
import com.nordedex.pro.kw1281.KlineInterface
import kotlinx.coroutines.launch

/**
 * Finds the USB serial (K-line) cables, asks for permission to use one and connects an engine over it.
 * While registered it follows permission answers, and cables coming and going (its engine is
 * disconnected).
 */
class UsbConnectionHelper(private val activity: Activity) {
    /**
     * Looked up on each use; a null manager gives an empty device list and makes open return
     * without doing anything.
     */
    private val usbManager get() = activity.getSystemService(UsbManager::class.java)
    private val prober = UsbSerialProber.getDefaultProber()
    /** Waiting for the user's permission answer: device, engine, address. */
    private var pending: Triple<UsbDevice, DiagnosticsEngine, Int>? = null
    /** The cable last opened, with its engine and address. */
    private var opened: Triple<UsbDevice, DiagnosticsEngine, Int>? = null
    /**
     * Guards register and unregister, so repeated calls neither register the receiver twice nor
     * unregister one that is not registered.
     */
    private var registered = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val device = IntentCompat.getParcelableExtra(intent, UsbManager.EXTRA_DEVICE, UsbDevice::class.java) ?: return
            when (intent.action) {
                ACTION_USB_PERMISSION -> {
                    // Only an answer for the device still pending is used; an answer for another
                    // device, or after pending was cleared, is ignored.
                    val (dev, engine, address) = pending?.takeIf { it.first == device } ?: return
                    pending = null
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) start(dev, engine, address)
                    else engine.log(engine.s(R.string.log_usb_permission_denied, nameOf(dev)), isError = true)
                }
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                    // Matched by device name; a cable that comes back is only logged, not
                    // reopened.
                    val (dev, engine) = opened?.takeIf { it.first.deviceName == device.deviceName } ?: return
                    engine.log(engine.s(R.string.log_usb_attached, nameOf(dev)))
                }
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    // A pending request for the unplugged device is dropped, so a late permission
                    // answer cannot start it.
                    if (pending?.first == device) pending = null
                    val (dev, engine) = opened?.takeIf { it.first == device } ?: return
                    engine.log(engine.s(R.string.log_usb_detached, nameOf(dev)), isError = true)
                    // The engine is only disconnected while its link is a K-line interface; a link
                    // of another kind is left as it is.
                    if (engine.link is KlineInterface) engine.disconnect()
                }
            }
        }
    }

    fun register() {
        if (registered) return
        val filter = IntentFilter(ACTION_USB_PERMISSION).apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        ContextCompat.registerReceiver(activity, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        registered = true
    }

    fun unregister() {
        if (!registered) return
        activity.unregisterReceiver(receiver)
        registered = false
    }

    /** USB serial devices the app can open. */
    fun serialDevices(): List<UsbDevice> =
        usbManager?.deviceList?.values.orEmpty().filter { prober.probeDevice(it) != null }.sortedBy { it.deviceName }

    /** Asks for permission if needed, opens the device and connects the engine to [address] over it. */
    fun open(device: UsbDevice, engine: DiagnosticsEngine, address: Int = 1) {
        val manager = usbManager ?: return
        // With permission already held, the device opens at once and no broadcast is involved.
        if (manager.hasPermission(device)) return start(device, engine, address)
        pending = Triple(device, engine, address)
        engine.log(engine.s(R.string.log_usb_permission, nameOf(device)))
        val intent = Intent(ACTION_USB_PERMISSION).setPackage(activity.packageName)
        // The PendingIntent is mutable so the system can add the device and grant extras that the
        // receiver reads back.
        manager.requestPermission(device, PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
    }

    private fun start(device: UsbDevice, engine: DiagnosticsEngine, address: Int) {
        val port = prober.probeDevice(device)?.ports?.firstOrNull()
        val connection = usbManager?.openDevice(device)
        if (port == null || connection == null) {
            engine.log(engine.s(R.string.log_usb_open_failed, nameOf(device), ""), isError = true)
            return
        }
        try {
            port.open(connection)
        } catch (e: Exception) {
            // The connection is closed when the port fails to open, because nothing else keeps a
            // reference to it.
            connection.close()
            engine.log(engine.s(R.string.log_usb_open_failed, nameOf(device), e.message ?: e.toString()), isError = true)
            return
        }
        opened = Triple(device, engine, address)
        // The cable is opened as ChipType.FTDI, and the connect runs in the engine's scope, so
        // open returns before the wake-up ends.
        engine.scope.launch { engine.connectUsb(KlineInterface(port, connection, ChipType.FTDI), address) }
    }

    private fun nameOf(device: UsbDevice) = device.productName ?: device.deviceName

    private companion object {
        const val ACTION_USB_PERMISSION = "com.nordedex.pro.USB_PERMISSION"
    }
}
