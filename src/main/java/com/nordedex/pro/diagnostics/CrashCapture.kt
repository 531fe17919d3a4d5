package com.nordedex.pro.diagnostics

import android.content.Context
import java.io.File
import org.json.JSONObject

/** Queues a crash dump (session log tail + stack trace) when a thread dies, then hands on. */
object CrashCapture {
    @Volatile
    private var app: Context? = null
    private var installed = false

    @Synchronized
    fun install(app: Context) {
        this.app = app.applicationContext
        if (installed) return
        installed = true
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            queueCrash(thread, e)
            if (previous != null) previous.uncaughtException(thread, e) else e.printStackTrace()
        }
    }

    private fun queueCrash(thread: Thread, e: Throwable) {
        try {
            val ctx = app ?: return
            val id = DiagnosticUploader.sessionId
            if (id.isBlank() || !DiagnosticUploader.isUploadEnabled(ctx)) return
            val dir = DiagnosticUploader.queueDir(ctx, true) ?: return
            // Its own id, so a later snapshot of the session does not overwrite it.
            File(dir, "$id-crash.log").writeText(
                SessionLog.tailSnapshot() + "--- crash in ${thread.name} ---\n" + e.stackTraceToString()
            )
            File(dir, "$id-crash.json").writeText(
                JSONObject().put("crash", true).put("started", DiagnosticUploader.startedAt).toString()
            )
        } catch (_: Throwable) { /* never stand in the way of the previous handler */ }
    }
}
