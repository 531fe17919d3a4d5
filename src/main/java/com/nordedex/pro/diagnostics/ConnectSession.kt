/*
 * Opens a session for the chosen connection mode. The simulator sets a connected status, mock
 * fault codes and fresh telemetry before it starts its loop, while Bluetooth hands off to the real
 * connect routine.
 */
package com.nordedex.pro.diagnostics

import com.nordedex.pro.R
import kotlinx.coroutines.delay

/** Ühenduse avamine: simulaator (mock-andmed ja telemeetriasilmus), päris Bluetooth või USB. */
internal suspend fun DiagnosticsEngine.connectSession(mode: ConnectionMode, deviceAddress: String) {
    when (mode) {
        ConnectionMode.MOCK -> {
            delay(300)
            _connectionStatus.value = ConnectionStatus(true, ConnectionMode.MOCK, s(R.string.status_connected_sim))
            log(s(R.string.log_mock_connected))
            _dtcList.value = mockDtcList()
            _telemetry.value = TelemetryData()
            startMockTelemetryLoop()
        }
        ConnectionMode.BLUETOOTH -> connectRealBluetooth(deviceAddress)
        // USB is not opened here; only an error log entry is written.
        ConnectionMode.USB -> log(s(R.string.log_usb_pick_device), isError = true)
    }
}
