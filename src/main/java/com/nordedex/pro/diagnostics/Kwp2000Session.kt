package com.nordedex.pro.diagnostics

// SKELETON: filled by the KWP2000 work (issue 8).
/** Opens a KWP2000 session to [address]: the simulator's modules on MOCK, the K-line on USB. */
internal suspend fun DiagnosticsEngine.connectKwp2000(address: Int) { TODO("issue 8 $address") }
internal fun DiagnosticsEngine.readKwp2000Faults() { TODO("issue 8") }
internal fun DiagnosticsEngine.clearKwp2000Faults() { TODO("issue 8") }
/** Reads memory by address (security access first where the module asks); throws the ECU's refusal. */
internal fun DiagnosticsEngine.readKwp2000Memory(address: Int, length: Int): MemoryDump = TODO("issue 8 $address $length")
internal fun DiagnosticsEngine.leaveKwp2000() { TODO("issue 8") }
