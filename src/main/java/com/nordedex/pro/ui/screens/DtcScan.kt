/*
 * Holds the scanning flag true while the engine reads DTCs, and clears it once the suspended read
 * returns.
 */
package com.nordedex.pro.ui.screens

import androidx.compose.runtime.MutableState

import com.nordedex.pro.diagnostics.DiagnosticsEngine

suspend fun scanDtcs(engine: DiagnosticsEngine, isScanning: MutableState<Boolean>) {
    isScanning.value = true
    engine.readDtcs()
    isScanning.value = false
}
