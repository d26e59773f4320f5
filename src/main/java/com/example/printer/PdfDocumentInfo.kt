/*
 * Immutable value holding a PDF's Uri, name, size text, page count and thumbnails, which default
 * to empty.
 */
package com.example.printer

import android.graphics.Bitmap
import android.net.Uri

data class PdfDocumentInfo(
    val uri: Uri,
    val fileName: String,
    val fileSizeFormatted: String,
    val pageCount: Int,
    val pageThumbnails: List<Bitmap> = emptyList()
)
