package com.nordedex.pro.diagnostics

// SKELETON: filled by the USB K-line work (issue 7).
internal fun DiagnosticsEngine.readUsbDtcs() { TODO("issue 7") }
internal fun DiagnosticsEngine.clearUsbDtcs() { TODO("issue 7") }
