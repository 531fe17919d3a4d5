package com.nordedex.pro.diagnostics

// SKELETON: filled by the KWP2000 work (issue 8).
internal fun DiagnosticsEngine.readKwp2000Faults() { TODO("issue 8") }
internal fun DiagnosticsEngine.clearKwp2000Faults() { TODO("issue 8") }
