package com.nordedex.pro.ui.screens

import androidx.compose.runtime.MutableState

import com.nordedex.pro.diagnostics.DiagnosticsEngine

/**
 * The dialog closes only after clearDtcs returns, so it stays open while clearing.
 */
suspend fun clearDtcs(engine: DiagnosticsEngine, showClearConfirmDialog: MutableState<Boolean>) {
    engine.clearDtcs()
    showClearConfirmDialog.value = false
}
