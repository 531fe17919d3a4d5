package com.nordedex.pro.diagnostics

import com.nordedex.pro.AppRes
import com.nordedex.pro.R
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Posts one diagnostic dump as JSON to the endpoint setting. */
object LogUploader {
    enum class Outcome { SENT, REJECTED, RETRY }

    fun upload(id: String, log: String, crash: Boolean, started: String): Outcome {
        val endpoint = AppRes.str(R.string.diag_upload_endpoint)
        if (endpoint.isBlank()) return Outcome.RETRY
        var conn: HttpURLConnection? = null
        return try {
            val body = JSONObject().put("id", id).put("log", log).put("crash", crash).put("started", started)
                .toString().toByteArray(Charsets.UTF_8)
            conn = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                connectTimeout = 3_000
                readTimeout = 5_000
                requestMethod = "POST"
                doOutput = true
                setFixedLengthStreamingMode(body.size)
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
            conn.outputStream.use { it.write(body) }
            when (conn.responseCode) {
                in 200..299 -> Outcome.SENT
                in 400..499 -> Outcome.REJECTED
                else -> Outcome.RETRY
            }
        } catch (e: Exception) {
            Outcome.RETRY
        } finally {
            conn?.disconnect()
        }
    }
}
