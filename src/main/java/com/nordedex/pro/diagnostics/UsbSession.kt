package com.nordedex.pro.diagnostics

import com.nordedex.pro.kw1281.KlineInterface

// SKELETON: filled by the USB K-line work (issue 7).
internal suspend fun DiagnosticsEngine.connectUsb(iface: KlineInterface, address: Int = 1) { TODO("issue 7 $iface $address") }
internal fun DiagnosticsEngine.readUsbDtcs() { TODO("issue 7") }
internal fun DiagnosticsEngine.clearUsbDtcs() { TODO("issue 7") }
