/*
 * Stands in for the system MediaStore provider (authority "media"), which Robolectric does not
 * run (without it an insert returns a made-up Uri and the bytes written to it are lost). It keeps
 * each inserted row's values and stores the bytes an app writes to the row's Uri in a file, so a
 * run can read back what was saved into the gallery.
 */
package com.example.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import org.robolectric.Robolectric
import java.io.File

class MediaStoreProvider : ContentProvider() {
    /** One inserted item: the values it was inserted with and the file holding its bytes. */
    class Item(val values: ContentValues, val file: File)

    val items = mutableListOf<Item>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val dir = File(context!!.cacheDir, "mediastore").apply { mkdirs() }
        items.add(Item(ContentValues(values), File(dir, "${items.size + 1}")))
        return ContentUris.withAppendedId(uri, items.size.toLong())
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(items[ContentUris.parseId(uri).toInt() - 1].file, ParcelFileDescriptor.parseMode(mode))

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        /** Registers a fresh provider for MediaStore's authority in this run's content resolver. */
        fun install(): MediaStoreProvider = Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
    }
}
