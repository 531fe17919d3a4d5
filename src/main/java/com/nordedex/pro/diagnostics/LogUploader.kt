package com.nordedex.pro.diagnostics

// SKELETON: filled by the upload work (issue 6).
object LogUploader {
    enum class Outcome { SENT, REJECTED, RETRY }

    fun upload(id: String, log: String, crash: Boolean, started: String): Outcome = Outcome.RETRY
}
