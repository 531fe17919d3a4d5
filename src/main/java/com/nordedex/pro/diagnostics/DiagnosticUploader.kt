package com.nordedex.pro.diagnostics

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Queues snapshots of the session log on disk and uploads them through LogUploader.
 *
 * - Master switch: setUploadEnabled; switching it off clears the queue.
 */
object DiagnosticUploader {

    private const val PREFS = "pin7_diagnostics"
    private const val KEY_INSTALL_ID = "install_id"
    private const val KEY_UPLOAD_ENABLED = "upload_enabled"

    // Attempts after which a queued dump is dropped: many for retryable failures,
    // only a few when the server rejects it.
    private const val MAX_RETRY_ATTEMPTS = 2880
    private const val MAX_REJECT_ATTEMPTS = 3
    private const val MAX_QUEUED = 8

    // This process's log session: install id plus start time.
    @Volatile
    var sessionId: String = ""
        private set

    @Volatile
    var startedAt: String = ""
        private set

    private val flushLock = Mutex()

    /** Call once at process start: opens the process log session. */
    fun onAppStart(context: Context) {
        val app = context.applicationContext
        // The session id is fixed once per process. Later calls keep it but still call
        // CrashCapture.install.
        if (sessionId.isBlank()) {
            val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
            sessionId = "${installId(app)}-$stamp"
            startedAt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        }
        CrashCapture.install(app)
    }

    /** Snapshot the current session log into the upload queue (no network). */
    fun snapshotToQueue(context: Context) {
        val app = context.applicationContext
        if (!isUploadEnabled(app) || sessionId.isBlank()) return
        val id = sessionId
        val log = SessionLog.tailSnapshot()
        if (log.isBlank()) return
        val dir = queueDir(app, true) ?: return
        try {
            // The file name is the session id, so each snapshot in one process overwrites the same
            // queued entry instead of adding one. The rewritten meta file has no "attempts", so
            // that count starts again.
            File(dir, "$id.log").writeText(log)
            File(dir, "$id.json").writeText(
                JSONObject().apply {
                    put("crash", false)
                    put("started", startedAt)
                }.toString()
            )
            trimQueue(dir)
        } catch (_: Exception) { /* best effort */ }
    }

    /**
     * Send the whole queue, oldest first, and stop at the first failure that is
     * worth retrying. Returns how many were delivered.
     */
    suspend fun flush(context: Context): Int = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        if (!isUploadEnabled(app)) {
            // This runs outside flushLock, so it can delete files while a running flush still
            // holds them.
            clearQueue(app) // switched off: not even a pending crash leaves the phone
            return@withContext 0
        }
        var sent = 0
        flushLock.withLock {
            val dir = queueDir(app, false) ?: return@withContext sent
            // Files are ordered by the meta file's mtime. rememberAttempt rewrites the meta file,
            // so an entry that has already been attempted sorts behind untouched entries on the
            // next flush.
            val files = dir.listFiles { f -> f.isFile && f.name.endsWith(".json") }
                ?.sortedBy { it.lastModified() } ?: return@withContext sent

            for (meta in files) {
                if (!isUploadEnabled(app)) break   // switched off meanwhile: send nothing more
                val id = meta.name.removeSuffix(".json")
                val logFile = File(dir, "$id.log")
                if (!logFile.isFile) {           // orphan
                    meta.delete()
                    continue
                }
                // Unreadable meta is treated as empty, so crash is false and the attempt count
                // restarts at 1.
                val m = try { JSONObject(meta.readText()) } catch (e: Exception) { JSONObject() }
                // An unreadable log is skipped without counting an attempt and stays queued.
                val log = try { logFile.readText() } catch (e: Exception) { continue }
                // The count includes this try. With MAX_REJECT_ATTEMPTS = 3, the third rejection
                // drops the dump.
                val attempts = m.optInt("attempts", 0) + 1

                // A meta file without "started" gets this process's start time, not the time of
                // the dump's own session.
                when (LogUploader.upload(id, log, m.optBoolean("crash", false), m.optString("started", startedAt))) {
                    LogUploader.Outcome.SENT -> {
                        logFile.delete(); meta.delete(); sent++
                    }
                    LogUploader.Outcome.REJECTED ->
                        if (attempts >= MAX_REJECT_ATTEMPTS) {
                            logFile.delete(); meta.delete()   // useless dump: drop, stop spamming
                        } else {
                            rememberAttempt(meta, m, attempts)
                        }
                    LogUploader.Outcome.RETRY ->
                        if (attempts >= MAX_RETRY_ATTEMPTS) {
                            logFile.delete(); meta.delete()   // expired: give up on it
                        } else {
                            rememberAttempt(meta, m, attempts)
                            // Only RETRY stops the loop. A REJECTED entry lets the remaining files
                            // still be tried in this flush.
                            break                             // try again on a later flush
                        }
                }
            }
        }
        sent
    }

    private fun rememberAttempt(metaFile: File, meta: JSONObject, attempts: Int) {
        try {
            meta.put("attempts", attempts)
            metaFile.writeText(meta.toString())
        } catch (_: Exception) { /* best effort */ }
    }

    // ---- Preference ----------------------------------------------------------

    /** Default ON. */
    fun isUploadEnabled(context: Context): Boolean =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_UPLOAD_ENABLED, true)

    fun setUploadEnabled(context: Context, enabled: Boolean) {
        val app = context.applicationContext
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_UPLOAD_ENABLED, enabled).apply()
        if (!enabled) clearQueue(app) // disabling withdraws everything still waiting
    }

    private fun clearQueue(context: Context) {
        queueDir(context, false)?.listFiles()?.forEach { it.delete() }
    }

    /** Dumps still waiting. */
    fun queueSize(context: Context): Int =
        queueDir(context.applicationContext, false)
            ?.listFiles { f -> f.isFile && f.name.endsWith(".log") }?.size ?: 0

    // ---- Internals -----------------------------------------------------------

    internal fun queueDir(context: Context, create: Boolean): File? {
        val dir = File(context.filesDir, "diagqueue")
        // When create is false, a missing directory gives null rather than being made.
        if (!dir.isDirectory && create && !dir.mkdirs()) return null
        return if (dir.isDirectory) dir else null
    }

    // Keeps only the newest MAX_QUEUED logs, deleting each older log with its meta file.
    private fun trimQueue(dir: File) {
        val logs = dir.listFiles { f -> f.isFile && f.name.endsWith(".log") }
            ?.sortedByDescending { it.lastModified() } ?: return
        if (logs.size > MAX_QUEUED) {
            // The list is newest first, so drop removes the oldest. For example, 10 logs delete
            // the 2 oldest along with their meta files.
            logs.drop(MAX_QUEUED).forEach { old ->
                old.delete()
                File(dir, old.name.removeSuffix(".log") + ".json").delete()
            }
        }
    }

    private fun installId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val existing = prefs.getString(KEY_INSTALL_ID, null)
        if (!existing.isNullOrBlank()) return existing
        // The stored install id is the first 12 hex characters of a random UUID.
        val generated = UUID.randomUUID().toString().replace("-", "").take(12)
        prefs.edit().putString(KEY_INSTALL_ID, generated).apply()
        return generated
    }
}
