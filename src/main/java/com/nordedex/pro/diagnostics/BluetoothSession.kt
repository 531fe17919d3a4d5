package com.nordedex.pro.diagnostics

// SKELETON: filled by the Bluetooth OBD work (issue 10).
internal suspend fun DiagnosticsEngine.connectRealBluetooth(address: String) { TODO("issue 10 $address") }
internal fun DiagnosticsEngine.readObdDtcs() { TODO("issue 10") }
internal fun DiagnosticsEngine.clearObdDtcs() { TODO("issue 10") }
