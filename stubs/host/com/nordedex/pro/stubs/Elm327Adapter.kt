// Stands in for an ELM327 Bluetooth OBD adapter (RFCOMM serial port) with a petrol car behind it
// on the K-line: AT commands, mode 01 PIDs from an engine state that moves with time, modes 03/04
// from the car's own code list. As the BluetoothDevice shadow (robolectric.properties) it puts
// the car on the streams of a socket opened to [ADDRESS]; a socket to any other address gets no
// answer.
package com.nordedex.pro.stubs

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import java.io.IOException
import java.util.UUID
import kotlin.math.sin
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket

@Implements(BluetoothDevice::class)
class Elm327Adapter : ShadowBluetoothDevice() {
    @RealObject
    private lateinit var device: BluetoothDevice

    @Implementation
    override fun createRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket =
        Shadow.newInstanceOf(BluetoothSocket::class.java).also { if (device.address == ADDRESS) Car(shadowOf(it)).start() }

    private class Car(private val socket: ShadowBluetoothSocket) : Thread("ELM327 stand-in") {
        private val started = System.currentTimeMillis()
        private var echo = true
        private var linefeeds = true
        private var searching = false
        private val codes = mutableListOf(0x0171, 0x0420, 0x0300, 0x1144)

        init { isDaemon = true }

        override fun run() {
            val line = StringBuilder()
            try {
                while (true) {
                    val c = socket.outputStreamSink.read()
                    if (c < 0) return
                    if (c != '\r'.code) {
                        if (c > ' '.code) line.append(c.toChar())
                        continue
                    }
                    val cmd = line.toString().uppercase().also { line.clear() }
                    val eol = if (linefeeds) "\r\n" else "\r"
                    val out = (if (echo) cmd + eol else "") + answer(cmd).joinToString("") { it + eol } + eol + ">"
                    socket.inputStreamFeeder.run { write(out.toByteArray()); flush() }
                }
            } catch (_: IOException) {
            }
        }

        private fun answer(cmd: String): List<String> = when (cmd) {
            "ATZ" -> listOf("", "ELM327 v1.5").also { echo = true; linefeeds = true }
            "ATE0", "ATE1" -> listOf("OK").also { echo = cmd == "ATE1" }
            "ATL0", "ATL1" -> listOf("OK").also { linefeeds = cmd == "ATL1" }
            "ATSP0" -> listOf("OK").also { searching = true }
            else -> when {
                // Other AT commands get "?" here, whereas a real ELM327 accepts many more with OK,
                // such as ATH1, ATS0 or ATSP with a fixed protocol.
                cmd.startsWith("AT") -> listOf("?")
                searching -> listOf("SEARCHING...") + obd(cmd).also { searching = false }
                else -> obd(cmd)
            }
        }

        private fun obd(cmd: String): List<String> {
            val t = (System.currentTimeMillis() - started) / 1000.0
            val rpm = 1800 + 1000 * sin(t / 2)
            val throttle = 20 + 15 * sin(t / 2)
            fun word(v: Double) = listOf(v.toInt() shr 8, v.toInt() and 255)
            val data = when (cmd) {
                "010C" -> word(rpm * 4)
                "010D" -> listOf((rpm / 30).toInt())
                "0105" -> listOf((40 + 2 * t).coerceAtMost(90.0).toInt() + 40)
                "0111" -> listOf((throttle * 2.55).toInt())
                "0104" -> listOf(((throttle + 15) * 2.55).toInt())
                "010F" -> listOf(25 + 40)
                "0110" -> word(rpm)
                "0142" -> word(14100 + 100 * sin(t))
                "010B" -> listOf((101 + (rpm - 800) / 15).toInt())
                "03" -> return codes.ifEmpty { listOf(0) }.chunked(3).map { c ->
                    "43" + (c + 0 + 0).take(3).joinToString("") { " %02X %02X".format(it shr 8, it and 255) }
                }
                "04" -> return listOf("44").also { codes.clear() }
                else -> return listOf("NO DATA")
            }
            return listOf((listOf(0x41, cmd.substring(2).toInt(16)) + data).joinToString(" ") { "%02X".format(it) })
        }
    }

    companion object {
        const val ADDRESS = "00:1D:A5:00:03:27"

        /** Pairs the adapter (BLUETOOTH_CONNECT granted, bonded as "OBDII"); returns its address. */
        fun pair(): String {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
            val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
            val device = adapter.getRemoteDevice(ADDRESS)
            shadowOf(device).setName("OBDII")
            shadowOf(adapter).setBondedDevices(adapter.bondedDevices + device)
            return ADDRESS
        }
    }
}
