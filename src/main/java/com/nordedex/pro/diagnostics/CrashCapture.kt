package com.nordedex.pro.diagnostics

import android.content.Context

// SKELETON: filled by the upload work (issue 6).
object CrashCapture {
    fun install(app: Context) {}
}
