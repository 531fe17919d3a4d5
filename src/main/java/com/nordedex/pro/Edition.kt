package com.nordedex.pro

/** Which edition this build is; the demo edition locks writes and live data from a real car. */
object Edition {
    fun isDemo(): Boolean = BuildConfig.DEMO
}
