// Stands in for Android's media provider, for the Downloads table that SessionLog writes to:
// each inserted entry is a file of its display name in a folder of its own, written through
// Robolectric's output stream hook (its ParcelFileDescriptor cannot be closed on this JVM), appending as
// SessionLog's "wa" asks (the hook is not told the mode; saveFile writes each entry once).
// Register it with DownloadsProvider.install().
package com.nordedex.pro.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.provider.MediaStore
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class DownloadsProvider : ContentProvider() {
    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val name = values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: "entry"
        return Uri.withAppendedPath(uri, name).also {
            shadowOf(context!!.contentResolver).registerOutputStreamSupplier(it) { FileOutputStream(File(dir, name), true) }
        }
    }

    /**
     * Queries give null here, unlike Android's media provider, which answers with a Cursor.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun getType(uri: Uri) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

    companion object {
        /** The folder the entries are written to. */
        val dir: File by lazy { Files.createTempDirectory("downloads").toFile() }

        fun install() {
            Robolectric.setupContentProvider(DownloadsProvider::class.java, MediaStore.AUTHORITY)
        }
    }
}
