/*
 * Writes a session log to a timestamped file and keeps a shared in-memory tail of everything
 * appended. startSession picks the target: a MediaStore Downloads entry on Android Q and later, or
 * otherwise a logs folder in the app's external files directory. append then writes each line to
 * that target and to the tail, and stop detaches the target. The tail lives in the companion, so
 * every instance feeds and reads the same buffer. saveFile writes a whole separate file the same
 * way without touching the session target.
 */
package com.nordedex.pro.diagnostics

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SessionLog(private val context: Context) {
    var folderUri: Uri? = null
        private set
    private var mediaUri: Uri? = null
    private var legacyFile: File? = null
    var displayPath: String = ""
        private set

    fun startSession(): String {
        val name = "kw1281_" +
            SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date()) + ".log"
        return try {
            // If the MediaStore insert returns null, the code falls through to the app directory;
            // any exception leaves displayPath empty and returns an empty string.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                    put(MediaStore.MediaColumns.MIME_TYPE, "application/octet-stream")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/Pin7Diagnostics")
                }
                val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                if (uri != null) {
                    mediaUri = uri
                    folderUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI
                    displayPath = "Downloads/Pin7Diagnostics/$name"
                    return displayPath
                }
            }
            // Varulahendus: rakenduse oma kataloog.
            val dir = File(context.getExternalFilesDir(null), "logs").apply { mkdirs() }
            val file = File(dir, name)
            legacyFile = file
            displayPath = file.absolutePath
            displayPath
        } catch (e: Exception) {
            displayPath = ""
            ""
        }
    }

    @Synchronized
    fun append(text: String) {
        // The tail always receives the line, even when no file target is set or the write fails,
        // because errors below are swallowed.
        val line = if (text.endsWith("\n")) text else "$text\n"
        pushTail(line)
        try {
            val uri = mediaUri
            if (uri == null) { legacyFile?.appendText(line); return }
            // Mode "wa" opens the entry for appending, so each call adds to the end instead of
            // overwriting.
            context.contentResolver.openOutputStream(uri, "wa")?.use { out ->
                out.write(line.toByteArray(Charsets.UTF_8))
            }
        } catch (e: Exception) {
        }
    }

    fun saveFile(name: String, content: String): String? {
        // An exception during the MediaStore attempt returns null without trying the app
        // directory; a null uri or stream falls through to it.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                    put(MediaStore.MediaColumns.MIME_TYPE, "application/octet-stream")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/Pin7Diagnostics")
                }
                val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                if (uri != null) {
                    val written = context.contentResolver.openOutputStream(uri)?.use { out ->
                        out.write(content.toByteArray(Charsets.UTF_8))
                    }
                    if (written != null) {
                        folderUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI
                        return "Downloads/Pin7Diagnostics/$name"
                    }
                }
            }
        } catch (e: Exception) {
            return null
        }
        try {
            val dir = File(context.getExternalFilesDir(null), "logs").apply { mkdirs() }
            val file = File(dir, name)
            file.writeText(content)
            return file.absolutePath
        } catch (e: Exception) {
        }
        return null
    }

    fun snapshot(): String = tailSnapshot()

    /**
     * After this, append still feeds the tail but writes to no file; folderUri and displayPath
     * keep their values.
     */
    fun stop() {
        mediaUri = null
        legacyFile = null
    }

    companion object {
        private const val TAIL_LIMIT = 400_000
        private val tailLock = Any()
        private val tail = StringBuilder()

        @Synchronized
        fun tailSnapshot(): String = synchronized(tailLock) { tail.toString() }

        private fun pushTail(line: String) {
            synchronized(tailLock) {
                tail.append(line)
                // Ületamisel jäetakse alles viimane pool.
                if (tail.length > TAIL_LIMIT) tail.delete(0, tail.length - (TAIL_LIMIT / 2))
            }
        }
    }
}
