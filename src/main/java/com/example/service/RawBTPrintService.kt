/*
 * Implements an Android print service that takes system print jobs, renders their PDF pages, and
 * then does one of three things: streams ESC/POS raster bytes over a Bluetooth RFCOMM socket,
 * saves the pages as one stitched PNG image, or only logs a simulated job. onPrintJobQueued starts
 * the job and launches a coroutine on the service scope. That coroutine runs processPrintJob and
 * then marks the job complete or failed on the main thread. processPrintJob spools the document to
 * a cache file, picks the paper width and the target, and walks the pages through
 * rasterizePdfPageInStripes or renderPdfPageBitmap, sending each chunk with
 * sendToBluetoothPrinter. The scope is cancelled in onDestroy, and every status change is shown
 * through a single reused notification.
 */
package com.example.service

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.print.PrintJobId
import android.printservice.PrintJob
import android.printservice.PrintService
import android.printservice.PrinterDiscoverySession
import android.provider.MediaStore
import android.util.Log

import androidx.core.app.NotificationCompat

import com.example.MainActivity
import com.example.bluetooth.BluetoothPrintManager
import com.example.data.AppDatabase
import com.example.data.PrintSettingsManager
import com.example.data.PrinterRepository
import com.example.model.DitherAlgorithm
import com.example.model.JobSourceType
import com.example.model.JobStatus
import com.example.model.PaperWidth
import com.example.printer.BitmapRasterizer
import com.example.printer.EscPosCommands

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.firstOrNull

class RawBTPrintService : PrintService() {
    /**
     * SupervisorJob keeps one failing job from cancelling sibling jobs in the same scope, and the
     * IO dispatcher suits the file and socket work these coroutines do.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Service record UUID handed to createRfcommSocketToServiceRecord on every send.
     */
    private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    private val CHANNEL_ID = "rawbt_print_channel"
    /**
     * A fixed id means each showNotification call replaces the previous notification instead of
     * stacking a new one.
     */
    private val NOTIF_ID = 4096

    /**
     * The running coroutine of each job, so that a cancel request stops its sending.
     */
    private val runningJobs = ConcurrentHashMap<PrintJobId, Job>()

    /**
     * Lazy, so the database is opened only when a job first needs the saved printers or writes a
     * log entry.
     */
    private val repository by lazy {
        PrinterRepository(AppDatabase.getDatabase(applicationContext))
    }

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before showNotification posts anything on API 26 and later.
        createNotificationChannel()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any job coroutines still running when the system tears the service down.
        serviceScope.cancel()
    }

    override fun onCreatePrinterDiscoverySession(): PrinterDiscoverySession {
        return RawBTPrinterDiscoverySession(this)
    }

    override fun onPrintJobQueued(printJob: PrintJob) {
        // Jobs in any other state, for example already cancelled or failed, are ignored.
        if (printJob.isQueued || printJob.isStarted) {
            // A job with no printer id falls back to "virtual", which later selects the simulated
            // path.
            val printerId = printJob.info.printerId?.localId ?: "virtual"
            
            // Attempt to start the job; failures are only logged.
            if (printJob.isQueued) {
                try {
                    printJob.start()
                } catch (e: Exception) {
                    Log.w("RawBTPrintService", "Could not call start() on printJob: ${e.message}")
                }
            }

            // Any exception thrown while processing, such as missing document data or no
            // resolvable printer address, ends in fail() with its message instead of escaping the
            // scope.
            val jobId = printJob.id
            val job = serviceScope.launch {
                try {
                    showNotification("Imprimiendo...", "Procesando trabajo de impresión en $printerId")
                    processPrintJob(printJob)
                    
                    // PrintJob state changes are made on the main thread; immediate avoids an
                    // extra dispatch when already there.
                    withContext(Dispatchers.Main.immediate) {
                        printJob.complete()
                    }
                    
                    showNotification("Impresión completada", "Trabajo enviado exitosamente a $printerId")
                } catch (e: Exception) {
                    Log.e("RawBTPrintService", "Error procesando PrintJob", e)
                    withContext(Dispatchers.Main.immediate) {
                        printJob.fail(e.localizedMessage ?: e.toString())
                    }
                    showNotification("Error de impresión", "No se pudo imprimir: ${e.localizedMessage}")
                }
            }
            runningJobs[jobId] = job
            job.invokeOnCompletion { runningJobs.remove(jobId) }
        }
    }

    override fun onRequestCancelPrintJob(printJob: PrintJob) {
        // The job's coroutine stops at its next suspension, so no further page is sent.
        runningJobs.remove(printJob.id)?.cancel()
        // Exceptions from cancel() are swallowed, for instance when the job has already reached a
        // final state.
        try {
            printJob.cancel()
        } catch (e: Exception) {
            // ignore
        }
    }

    /**
     * Throws on missing data or address so that the caller fails the job; everything else,
     * including the final log entry, happens inside this call.
     */
    private suspend fun processPrintJob(printJob: PrintJob) {
        withContext(Dispatchers.IO) {
            // Job info is read on the main thread, as are the other PrintJob accessors below.
            val info = withContext(Dispatchers.Main.immediate) { printJob.info }
            
            // Request file descriptor on the main thread, retrying while it is not yet available
            var pfd = withContext(Dispatchers.Main.immediate) { printJob.document?.data }
            // Up to 8 retries 150 ms apart, so the code waits about 1.2 s in total before giving
            // up with an exception.
            var retries = 0
            while (pfd == null && retries < 8) {
                delay(150)
                pfd = withContext(Dispatchers.Main.immediate) { printJob.document?.data }
                retries++
            }
            
            if (pfd == null) {
                throw IllegalStateException("Los datos del documento no están disponibles aún")
            }

            // The local id drives routing: "virtual", "save_into_gallery", or any string that
            // contains a MAC address.
            val printerLocalId = info.printerId?.localId ?: "virtual"
            val mediaSize = info.attributes.mediaSize
            val appSettings = PrintSettingsManager(applicationContext).getSettings()

            // Example: an 80 mm roll is about 3150 mils, which is over 2500, so MM_80; a 58 mm
            // roll is about 2283 mils, so MM_58; with no media size the saved default is used.
            val targetWidth = when {
                mediaSize != null -> {
                    // 80 mm roll id or media wider than 2.5 inches
                    if (mediaSize.id == "ROLL_80MM" || mediaSize.widthMils > 2500) {
                        PaperWidth.MM_80
                    } else {
                        PaperWidth.MM_58
                    }
                }
                else -> appSettings.defaultPaperWidth
            }

            // Copy the descriptor input stream to temporary cache file to ensure random access for PdfRenderer
            val tempFile = File(cacheDir, "spooler_job_${System.currentTimeMillis()}.pdf")
            var pdfPfd: ParcelFileDescriptor? = null
            var renderer: PdfRenderer? = null

            try {
                // The auto-close stream closes the original descriptor once the copy finishes.
                ParcelFileDescriptor.AutoCloseInputStream(pfd).use { input ->
                    FileOutputStream(tempFile).use { output ->
                        input.copyTo(output)
                    }
                }

                // Open PDF descriptor for seekable structure parsing
                pdfPfd = ParcelFileDescriptor.open(tempFile, ParcelFileDescriptor.MODE_READ_ONLY)
                // The renderer reads the spooled copy and stays open for the whole page loop; it
                // is closed in finally, also when sending or rendering fails.
                renderer = PdfRenderer(pdfPfd)
                val pageCount = renderer.pageCount
                
                // Gallery bitmaps for every page are held until stitching, so memory use grows
                // with the page count.
                val galleryBitmaps = mutableListOf<Bitmap>()

                // Extract a target MAC address from the local id, falling back to the full printer id
                val macPattern = Regex("([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})")
                // The pattern matches six hex pairs separated by colons or dashes; the local id is
                // searched first, then the full PrinterId string.
                var targetMac = macPattern.find(printerLocalId)?.value
                if (targetMac == null) {
                    val printerIdRaw = info.printerId?.toString()
                    targetMac = macPattern.find(printerIdRaw ?: "")?.value
                }

                // A MAC found anywhere overrides the special ids, so such a job goes to Bluetooth
                // even if the local id is "virtual".
                val isVirtualPrint = (printerLocalId == "virtual" && targetMac == null)
                val isGalleryPrint = (printerLocalId == "save_into_gallery" && targetMac == null)
                val btManager = BluetoothPrintManager.getInstance(applicationContext)
                
                val targetAddress = if (isVirtualPrint || isGalleryPrint) {
                    null
                } else {
                    // Fallback order: the matched MAC, then the local id without "bt:" if it still
                    // contains a colon, then the connected device, the preferred MAC, the default
                    // saved printer, and the first saved printer; if none of these exists, the job
                    // fails with an exception.
                    val rawAddr = targetMac ?: printerLocalId.removePrefix("bt:").takeIf { it.contains(":") }
                        ?: btManager.connectedDevice.value?.address
                        ?: btManager.getPreferredPrinterMac()
                        ?: repository.savedPrinters.firstOrNull()?.firstOrNull { it.isDefault }?.address
                        ?: repository.savedPrinters.firstOrNull()?.firstOrNull()?.address
                        ?: throw IllegalStateException("No se encontró la dirección de la impresora. Vincule su impresora Bluetooth en los ajustes.")
                    
                    // Normalised to trimmed uppercase, because getRemoteDevice accepts only
                    // uppercase hex addresses.
                    rawAddr.trim().uppercase()
                }

                // Counts the bytes sent, or for the virtual path the bytes that would have been
                // sent; this count is stored in the job log.
                var totalBytesWritten = 0

                if (targetAddress != null) {
                    // Sent once per job, before the first page.
                    val initCommands = EscPosCommands.INIT_PRINTER + EscPosCommands.CODE_PAGE_WPC1252
                    sendToBluetoothPrinter(targetAddress, initCommands)
                    totalBytesWritten += initCommands.size
                }

                for (i in 0 until pageCount) {
                    // PdfRenderer allows only one open page at a time, so each page is closed in
                    // finally before the next is opened.
                    val page = renderer.openPage(i)
                    
                    try {
                        if (isGalleryPrint) {
                            // Render only a bitmap for the gallery and skip printing bytes
                            val bmp = renderPdfPageBitmap(page, targetWidth.dotWidth)
                            galleryBitmaps.add(bmp)
                        } else {
                            // Render PDF page in vertical stripes to an ESC/POS raster payload.
                            val payload = rasterizePdfPageInStripes(
                                page = page, 
                                targetWidth = targetWidth.dotWidth, 
                                algorithm = appSettings.ditherAlgorithm,
                                darknessMultiplier = appSettings.darknessMultiplier
                            )
                            
                            // Two feed lines separate pages; the last page gets none because the
                            // configurable final feed and cut follow the loop.
                            val pageBytes = if (i < pageCount - 1) {
                                payload + EscPosCommands.feedLines(2)
                            } else {
                                payload
                            }

                            // On the virtual path pages are still rasterized, so the byte count is
                            // real even though nothing is transmitted.
                            if (targetAddress != null) {
                                sendToBluetoothPrinter(targetAddress, pageBytes)
                            }
                            totalBytesWritten += pageBytes.size
                        }
                    } finally {
                        page.close()
                    }
                }

                // Append final feed and, if enabled, the paper cut
                if (targetAddress != null) {
                    // The feed count comes from settings, and the cut command is appended only
                    // when auto-cut is enabled; both travel in one final write.
                    var feedCut = EscPosCommands.feedLines(appSettings.feedLinesAfterPrint)
                    if (appSettings.autoCutPaper) {
                        feedCut += EscPosCommands.CUT_FEED_AND_PARTIAL
                    }
                    sendToBluetoothPrinter(targetAddress, feedCut)
                    totalBytesWritten += feedCut.size
                }

                // Each of the three outcomes logs a SUCCESS record, told apart by its target
                // printer field.
                if (isVirtualPrint) {
                    // Silent simulation log creation for the hardware emulator
                    val jobLog = com.example.model.PrintJob(
                        title = info.label ?: "Documento del Sistema",
                        sourceType = JobSourceType.PDF_FILE,
                        pageCount = pageCount,
                        bytesSent = totalBytesWritten,
                        status = JobStatus.SUCCESS,
                        printerName = "virtual (RawBT - Emulador)"
                    )
                    repository.logJob(jobLog)
                } else if (isGalleryPrint) {
                    val printTitle = info.label ?: "Impresión_${System.currentTimeMillis()}"
                    // Saving errors are logged inside saveBitmapsToGallery and rethrown, so the
                    // job fails.
                    saveBitmapsToGallery(galleryBitmaps, printTitle)
                    
                    // Clean up bitmaps from memory
                    galleryBitmaps.forEach { if (!it.isRecycled) it.recycle() }
                    
                    // Log successful write to gallery without consuming Bluetooth bytes
                    val jobLog = com.example.model.PrintJob(
                        title = info.label ?: "Documento a Galería",
                        sourceType = JobSourceType.PDF_FILE,
                        pageCount = pageCount,
                        bytesSent = 0,
                        status = JobStatus.SUCCESS,
                        printerName = "save_into_gallery"
                    )
                    repository.logJob(jobLog)
                } else {
                    // Log successful write
                    val jobLog = com.example.model.PrintJob(
                        title = info.label ?: "Documento Impreso",
                        sourceType = JobSourceType.PDF_FILE,
                        pageCount = pageCount,
                        bytesSent = totalBytesWritten,
                        status = JobStatus.SUCCESS,
                        printerName = targetAddress ?: "Bluetooth"
                    )
                    repository.logJob(jobLog)
                }
                
            } finally {
                // Closed only after all pages are closed. The spooled copy is deleted whether the
                // job succeeds or throws.
                renderer?.close()
                pdfPfd?.close()
                tempFile.delete()
            }
        }
    }

    /**
     * Rasterizes one page at the target dot width in bands of rows, so only one band bitmap is in
     * memory at a time; the band payloads are concatenated in page order.
     */
    private fun rasterizePdfPageInStripes(
        page: PdfRenderer.Page,
        targetWidth: Int,
        algorithm: DitherAlgorithm,
        darknessMultiplier: Float,
        stripeHeight: Int = 768
    ): ByteArray {
        // Points map to dots. Example: with a 576-dot width and a 612 by 792 page, scale is about
        // 0.941 and the height is 745.4, which rounds up to 746 rows, giving one band.
        val scale = targetWidth.toFloat() / page.width
        val scaledHeight = page.height * scale
        val totalHeight = kotlin.math.ceil(scaledHeight.toDouble()).toInt().coerceAtLeast(1)
        // The band height is clamped to 128..1024, default 768. Example: 2000 rows give bands of
        // 768, 768 and 464.
        val actualStripeHeight = stripeHeight.coerceIn(128, 1024)

        val outputStream = ByteArrayOutputStream()
        var offsetY = 0
        while (offsetY < totalHeight) {
            val currentStripeHeight = minOf(actualStripeHeight, totalHeight - offsetY)
            val stripeBitmap = Bitmap.createBitmap(targetWidth, currentStripeHeight, Bitmap.Config.ARGB_8888)
            
            try {
                // Fill background with white
                stripeBitmap.eraseColor(android.graphics.Color.WHITE)

                // Render this specific stripe of the page
                val matrix = Matrix()
                matrix.setScale(scale, scale)
                // Shifting the page up by offsetY makes the rows of this band land at the top of
                // the bitmap, and the rest is clipped.
                matrix.postTranslate(0f, -offsetY.toFloat())

                page.render(stripeBitmap, Rect(0, 0, targetWidth, currentStripeHeight), matrix, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
                
                // Advanced before rasterizing, so the last-band flag below is true exactly for the
                // final band.
                offsetY += currentStripeHeight
                
                // Convert stripe bitmap to ESC/POS raster payload; the last stripe is flagged
                val rasterChunk = BitmapRasterizer.rasterizeBitmapToEscPos(
                    stripeBitmap,
                    targetWidth,
                    algorithm,
                    darknessMultiplier,
                    8,
                    offsetY >= totalHeight
                )
                
                outputStream.write(rasterChunk)
            } finally {
                // Freed after each band, whether or not rasterizing succeeded.
                if (!stripeBitmap.isRecycled) {
                    stripeBitmap.recycle()
                }
            }
        }

        return outputStream.toByteArray()
    }

    /**
     * With a null clip and transform, the renderer fits the page to the whole bitmap, whose height
     * uses the same scaling as the band path so the aspect ratio is kept; the caller owns the
     * returned bitmap and must recycle it.
     */
    private fun renderPdfPageBitmap(page: PdfRenderer.Page, targetWidth: Int): Bitmap {
        val scale = targetWidth.toFloat() / page.width
        val scaledHeight = page.height * scale
        val totalHeight = kotlin.math.ceil(scaledHeight.toDouble()).toInt().coerceAtLeast(1)

        val bitmap = Bitmap.createBitmap(targetWidth, totalHeight, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(android.graphics.Color.WHITE)
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
        return bitmap
    }

    @SuppressLint("MissingPermission")
    private suspend fun sendToBluetoothPrinter(macAddress: String, data: ByteArray) {
        withContext(Dispatchers.IO) {
            // Open an RFCOMM socket over the serial port profile and write the raw bytes
            val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            val device = bluetoothManager.adapter.getRemoteDevice(macAddress)
            device.createRfcommSocketToServiceRecord(SPP_UUID).use { socket ->
                socket.connect()
                socket.outputStream.write(data)
                socket.outputStream.flush()
            }
        }
    }

    /**
     * Stacks the page bitmaps top to bottom into one PNG; the width is taken from the first
     * bitmap, since every page is rendered at the same target width, and an empty list writes
     * nothing.
     */
    private fun saveBitmapsToGallery(bitmaps: List<Bitmap>, title: String) {
        if (bitmaps.isEmpty()) return
        try {
            // Calculate combined height
            val totalHeight = bitmaps.sumOf { it.height }
            val width = bitmaps.first().width

            val combined = Bitmap.createBitmap(width, totalHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(combined)
            canvas.drawColor(android.graphics.Color.WHITE)

            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            var currentY = 0f
            for (bmp in bitmaps) {
                canvas.drawBitmap(bmp, 0f, currentY, paint)
                currentY += bmp.height
            }

            val filename = "RawBT_${System.currentTimeMillis()}.png"
            // On Android Q and later the image is inserted through MediaStore into a Pictures
            // subfolder; older versions write a file straight into the public Pictures directory.
            // If the insert or open returns null, nothing is written and the save fails.
            val fos: OutputStream? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val contentValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/RawBT")
                }
                val imageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                imageUri?.let { contentResolver.openOutputStream(it) }
            } else {
                val imagesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                val rawbtDir = File(imagesDir, "RawBT")
                rawbtDir.mkdirs()
                val image = File(rawbtDir, filename)
                FileOutputStream(image)
            }

            (fos ?: throw IOException("No se pudo crear la imagen en la galería")).use {
                // PNG is lossless, so the quality argument has no effect.
                combined.compress(Bitmap.CompressFormat.PNG, 100, it)
            }
        } catch (e: Exception) {
            Log.e("RawBTPrintService", "Error guardando imagen en galería", e)
            throw e
        }
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26, so older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Servicio de Impresión Cfact",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Notificaciones de estado de impresión del sistema"
            }
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun showNotification(title: String, message: String) {
        val intent = Intent(this, MainActivity::class.java).apply {
            // Tapping the notification opens MainActivity in a fresh task that replaces any
            // existing one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent, and
        // FLAG_IMMUTABLE provides the mutability flag that newer Android versions require.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(com.example.R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Posting under the same id replaces the previous notification, so only the latest status
        // stays visible.
        notificationManager.notify(NOTIF_ID, notification)
    }
}
