package com.nordedex.pro.ui.screens

import androidx.compose.runtime.Composable
import com.nordedex.pro.diagnostics.DiagnosticsEngine
import com.nordedex.pro.diagnostics.SessionLog
import com.nordedex.pro.diagnostics.UsbConnectionHelper

// SKELETON: filled by the Terminal work (issue 5).
@Composable
fun TerminalScreen(engine: DiagnosticsEngine, helper: UsbConnectionHelper?, log: SessionLog?) {
}
