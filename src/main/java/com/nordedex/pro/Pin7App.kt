/*
 * Attaches AppRes to the application at process start, before any activity is created.
 */
package com.nordedex.pro

import android.app.Application

class Pin7App : Application() {
    override fun onCreate() {
        super.onCreate()
        AppRes.attach(this)
    }
}
