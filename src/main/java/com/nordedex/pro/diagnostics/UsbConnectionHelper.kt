package com.nordedex.pro.diagnostics

import android.app.Activity

// SKELETON: filled by the USB K-line work (issue 7).
class UsbConnectionHelper(private val activity: Activity) {
    fun register() {}
    fun unregister() {}
}
