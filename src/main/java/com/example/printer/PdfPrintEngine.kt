/*
 * Turns a PDF behind a Uri into preview data or into one ESC/POS byte stream for a thermal
 * printer. Both public functions run on the IO dispatcher and copy the Uri's content into a cache
 * file, because PdfRenderer needs a seekable file descriptor. In finally they close the renderer,
 * then the descriptor, then delete the copy. loadPdfInfo renders up to ten white-backed thumbnails
 * and reads the name and size. generateEscPosForPdf renders each selected page at the paper's dot
 * width, passes it to BitmapRasterizer and joins the results between setup and closing commands.
 * Errors come back as Result.failure instead of being thrown.
 */
package com.example.printer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.example.model.PaperWidth
import com.example.model.PrintSettings
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PdfPrintEngine {

    /**
     * 1. SCANNER / CARGADOR DE DOCUMENTOS PDF
     * Extrae metadatos y renderiza thumbnails de las primeras páginas para la previsualización.
     */
    suspend fun loadPdfInfo(
        context: Context,
        uri: Uri,
        previewWidth: Int = 384
    ): Result<PdfDocumentInfo> = withContext(Dispatchers.IO) {
        var pdfRenderer: PdfRenderer? = null
        var fileDescriptor: ParcelFileDescriptor? = null
        var tempFile: File? = null

        try {
            // The millisecond timestamp keeps the names of separate copies apart, and the copy is
            // deleted in finally whether the call succeeds or fails.
            tempFile = File(context.cacheDir, "shared_temp_${System.currentTimeMillis()}.pdf")
            // A null stream from the resolver ends the call with a failure before any renderer is
            // opened; finally still runs.
            context.contentResolver.openInputStream(uri)?.use { input ->
                tempFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            } ?: return@withContext Result.failure(Exception("No se pudo leer el archivo PDF"))

            fileDescriptor = ParcelFileDescriptor.open(tempFile, ParcelFileDescriptor.MODE_READ_ONLY)
            pdfRenderer = PdfRenderer(fileDescriptor)
            val pageCount = pdfRenderer.pageCount

            val thumbnails = mutableListOf<Bitmap>()
            // A 3-page PDF gives previewCount 3, while a 40-page PDF gives 10 thumbnails but still
            // reports pageCount 40.
            val previewCount = minOf(pageCount, 10) // Precargamos miniaturas de las primeras 10 hojas

            for (i in 0 until previewCount) {
                val page = pdfRenderer.openPage(i)
                val aspectRatio = page.height.toFloat() / page.width.toFloat()
                // Height keeps the page's aspect ratio at the fixed preview width: a 595x842 page
                // at width 384 gives 384 × 1.415 ≈ 543 rows, and coerceAtLeast(1) keeps
                // createBitmap from getting zero.
                val thumbHeight = (previewWidth * aspectRatio).toInt().coerceAtLeast(1)
                
                val thumbBmp = Bitmap.createBitmap(previewWidth, thumbHeight, Bitmap.Config.ARGB_8888)
                // A new ARGB_8888 bitmap is transparent, so it is filled with white first and
                // areas the page does not draw stay white.
                thumbBmp.eraseColor(Color.WHITE)
                
                // Renderizado de la miniatura sobre fondo blanco
                page.render(thumbBmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
                thumbnails.add(thumbBmp)
                // Each page is closed before the next openPage, since PdfRenderer allows only one
                // open page at a time.
                page.close()
            }

            val fileName = getFileName(context, uri) ?: tempFile.name
            // The size is read from the cache copy, which still exists here because it is deleted
            // only in finally.
            val sizeStr = formatFileSize(tempFile.length())

            Result.success(
                PdfDocumentInfo(
                    uri = uri,
                    fileName = fileName,
                    fileSizeFormatted = sizeStr,
                    pageCount = pageCount,
                    pageThumbnails = thumbnails
                )
            )
        } catch (e: Exception) {
            Result.failure(e)
        } finally {
            // Each close is null-guarded because an exception may come before that variable was
            // set.
            pdfRenderer?.close()
            fileDescriptor?.close()
            tempFile?.delete()
        }
    }

    /**
     * 2. ENGINE: RENDER-TO-ESCPOS CONVERTER
     * Rasteriza las páginas seleccionadas, las procesa con el dithering configurado
     * y las empaqueta en comandos RAW.
     */
    suspend fun generateEscPosForPdf(
        context: Context,
        uri: Uri,
        selectedPages: List<Int>, // A imprimir (indices base 0)
        paperWidth: PaperWidth,
        settings: PrintSettings,
        onProgress: (currentPage: Int, totalPages: Int) -> Unit = { _, _ -> }
    ): Result<ByteArray> = withContext(Dispatchers.IO) {
        var pdfRenderer: PdfRenderer? = null
        var fileDescriptor: ParcelFileDescriptor? = null
        var tempFile: File? = null

        try {
            tempFile = File(context.cacheDir, "print_job_${System.currentTimeMillis()}.pdf")
            context.contentResolver.openInputStream(uri)?.use { input ->
                tempFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            } ?: return@withContext Result.failure(Exception("No se pudo acceder al archivo"))

            fileDescriptor = ParcelFileDescriptor.open(tempFile, ParcelFileDescriptor.MODE_READ_ONLY)
            pdfRenderer = PdfRenderer(fileDescriptor)

            // totalSelected counts every requested index, including ones that are skipped below as
            // out of range.
            val totalSelected = selectedPages.size
            val fullOutput = ByteArrayOutputStream()

            // Inicialización de la impresora
            fullOutput.write(EscPosCommands.INIT_PRINTER)
            // Código de página Windows-1252
            fullOutput.write(EscPosCommands.CODE_PAGE_WPC1252)
            
            // The drawer command is written once, after initialization and before any page image.
            if (settings.openCashDrawer) {
                fullOutput.write(EscPosCommands.OPEN_CASH_DRAWER_PIN2)
            }

            var pageCounter = 0
            for (pageIndex in selectedPages) {
                // The counter moves before the range check, so it stays the position in
                // selectedPages; an out-of-range index gets no rendering and no progress callback.
                pageCounter++
                if (pageIndex < 0 || pageIndex >= pdfRenderer.pageCount) continue

                onProgress(pageCounter, totalSelected)

                // 1) Renderizado de la página de PDF al ancho exacto en dots de la impresora térmica
                val page = pdfRenderer.openPage(pageIndex)
                val targetDotWidth = paperWidth.dotWidth
                val aspectRatio = page.height.toFloat() / page.width.toFloat()
                // The page is rendered directly at printer resolution: with a dotWidth of 576, a
                // 595x842 page gives 576 × 1.415 ≈ 815 rows.
                val targetDotHeight = (targetDotWidth * aspectRatio).toInt().coerceAtLeast(1)

                val renderBitmap = Bitmap.createBitmap(targetDotWidth, targetDotHeight, Bitmap.Config.ARGB_8888)
                renderBitmap.eraseColor(Color.WHITE)

                // Renderizamos la página en modo impresión
                page.render(renderBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
                page.close()

                // 2) Rasterización ESC/POS usando el dithering configurado
                val escPosImageBytes = BitmapRasterizer.rasterizeBitmapToEscPos(
                    renderBitmap,
                    targetDotWidth,
                    settings.ditherAlgorithm,
                    settings.darknessMultiplier,
                    8,
                    true
                )

                // Liberamos la memoria del bitmap de inmediato
                try {
                    // The bitmap is not used after rasterizing, so it is freed at once and only
                    // one full-page bitmap is held at a time; errors from recycle are ignored.
                    renderBitmap.recycle()
                } catch (e: Exception) {}

                fullOutput.write(escPosImageBytes)

                // Salto de página entre hojas
                if (pageCounter < totalSelected) {
                    // Two feed lines go between pages but not after the last position in
                    // selectedPages; the closing feed below marks the end.
                    fullOutput.write(EscPosCommands.feedLines(2))
                }
            }

            // Cierre del documento
            fullOutput.write(EscPosCommands.feedLines(settings.feedLinesAfterPrint))
            // When enabled, the cut is the last command, after the configured feed lines.
            if (settings.autoCutPaper) {
                fullOutput.write(EscPosCommands.CUT_FEED_AND_PARTIAL)
            }

            // The whole job is returned as one array, and nothing is sent to a printer here.
            Result.success(fullOutput.toByteArray())
        } catch (e: Exception) {
            Result.failure(e)
        } finally {
            pdfRenderer?.close()
            fileDescriptor?.close()
            tempFile?.delete()
        }
    }

    // --- Utilidades ---

    private fun getFileName(context: Context, uri: Uri): String? {
        // Only content Uris are queried for DISPLAY_NAME; other schemes, or a missing row or
        // column, fall back to the last path segment, which may be null.
        if (uri.scheme == "content") {
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val columnIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                    if (columnIndex != -1) {
                        return cursor.getString(columnIndex)
                    }
                }
            }
        }
        return uri.lastPathSegment
    }

    private fun formatFileSize(bytes: Long): String {
        return when {
            // The thresholds are binary: 1,572,864 bytes gives "1.50 MB", 2,048 gives "2.0 KB",
            // 500 gives "500 B"; String.format uses the default locale, so the separator may be a
            // comma.
            bytes >= 1024 * 1024 -> String.format("%.2f MB", bytes / (1024.0 * 1024.0))
            bytes >= 1024 -> String.format("%.1f KB", bytes / 1024.0)
            else -> "$bytes B"
        }
    }
}
