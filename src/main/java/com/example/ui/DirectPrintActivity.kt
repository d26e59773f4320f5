/*
 * Receives print requests from other apps through intents, makes sure a Bluetooth thermal printer
 * is connected, turns the payload into ESC/POS bytes, sends them, records the job and closes.
 * onCreate launches processAndPrint, which runs on the IO dispatcher and switches to Main only to
 * show toasts. processAndPrint works in a fixed order: it picks the paper width, connects or
 * reconnects to a printer, and sorts the payload into either ready-made bytes or a list of URIs to
 * convert. It then builds the final byte array, sends it, and logs a success or failed job.
 * cleanBase64, textToEscPos and getFileName are helpers used only by processAndPrint.
 */
package com.example.ui

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.example.bluetooth.BluetoothPrintManager
import com.example.data.AppDatabase
import com.example.data.PrintSettingsManager
import com.example.data.PrinterRepository
import com.example.model.JobSourceType
import com.example.model.JobStatus
import com.example.model.PaperWidth
import com.example.model.PrintJob
import com.example.printer.BitmapRasterizer
import com.example.printer.EscPosCommands
import com.example.printer.PdfPrintEngine
import java.io.ByteArrayOutputStream
import java.net.URLDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.firstOrNull

/**
 * Activity that shows only toasts and finishes once processing returns.
 */
class DirectPrintActivity : ComponentActivity() {

    /**
     * Used only by the Log.e call in the failure handler.
     */
    private val TAG = "DirectPrintActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        val intent = getIntent()
        // Without an intent there is nothing to print, so the activity closes at once.
        if (intent == null) {
            finish()
            return
        }

        // Early returns and caught errors both make processAndPrint return normally, so finish
        // runs after each of those paths.
        lifecycleScope.launch {
            processAndPrint(intent)
            finish() // Finalizar actividad automáticamente tras procesar el trabajo
        }
    }

    /**
     * Early exits use return@withContext, which ends this block and lets onCreate call finish.
     */
    private suspend fun processAndPrint(intent: Intent) = withContext(Dispatchers.IO) {
        val context = applicationContext
        val printManager = BluetoothPrintManager.getInstance(context)
        val db = AppDatabase.getDatabase(context)
        val repository = PrinterRepository(db)
        val settingsManager = PrintSettingsManager(context)
        val settings = settingsManager.getSettings()

        // Leer ancho de papel deseado si fue incluido como extra parámetro o ambiguo
        val widthSpecified = intent.getIntExtra("paper_width", 0).takeIf { it > 0 }
            ?: intent.getStringExtra("paper_width")?.filter { it.isDigit() }?.toIntOrNull()
            ?: intent.getStringExtra("width")?.filter { it.isDigit() }?.toIntOrNull()

        // The width comes from the int extra "paper_width" if it is above zero, else from the
        // digits of the string extras "paper_width" or "width". For example, "80mm" gives 80,
        // which maps to MM_80. Any other number, such as 76, falls back to the saved default.
        var activePaperWidth = when (widthSpecified) {
            80 -> PaperWidth.MM_80
            58 -> PaperWidth.MM_58
            else -> settings.defaultPaperWidth
        }

        // 1. Asegurar conexión Bluetooth activa
        var targetMac = printManager.connectedDevice.value?.address
        // Starts from the device the manager reports as connected and falls back to a generic
        // display name.
        var targetName = printManager.connectedDevice.value?.displayName ?: "Impresora Térmica"

        // Reconnection is tried when no device is known or the manager says the known MAC is not
        // connected.
        if (targetMac == null || !printManager.isPrinterConnected(targetMac)) {
            // Intentar reconectar usando la impresora predeterminada guardada
            val savedPrinters = repository.savedPrinters.firstOrNull() ?: emptyList()
            // Picks the saved printer marked default, else the first saved one. An empty list
            // leaves this null, so the manager's preferred MAC and name are used.
            val targetPrinter = savedPrinters.find { it.isDefault } ?: savedPrinters.firstOrNull()
            
            targetMac = targetPrinter?.address ?: printManager.getPreferredPrinterMac()
            targetName = targetPrinter?.name ?: printManager.getPreferredPrinterName()

            // This return happens before the try block, so no job is logged.
            if (targetMac == null) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "Error: Impresora no conectada. Conecte una impresora primero.", Toast.LENGTH_LONG).show()
                }
                return@withContext
            }

            // Considerar el ancho del papel si no fue explícito y venía guardado
            activePaperWidth = if (widthSpecified == null && targetPrinter != null) {
                // The saved printer's width is used only when the intent gave no width and a saved
                // printer was found. An unknown enum name makes valueOf throw, and the current
                // width is kept.
                try {
                    PaperWidth.valueOf(targetPrinter.paperWidthName)
                } catch (e: Exception) {
                    activePaperWidth
                }
            } else {
                activePaperWidth
            }

            withContext(Dispatchers.Main) {
                Toast.makeText(context, "Conectando con $targetName automáticamente...", Toast.LENGTH_SHORT).show()
            }

            // A failed connection shows a toast and returns without logging a job.
            val connectResult = printManager.connectByAddress(targetMac, targetName)
            if (!connectResult.isSuccess) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "No se pudo conectar con la impresora: $targetName", Toast.LENGTH_LONG).show()
                }
                return@withContext
            }
            
            // Usar alias si está configurado
            targetName = targetPrinter?.alias ?: targetName
        }

        // 2. Deducir el tipo de contenido entrante (URI, Texto o Base64)
        val action = intent.action ?: Intent.ACTION_VIEW
        // An empty type later sends URIs with no resolver MIME type to the plain-text branch.
        val type = intent.type ?: ""

        // The payload ends up in one of two forms: escPosData holds bytes sent as they are, and
        // uriList holds content that is converted below.
        var uriList = mutableListOf<Uri>()
        var escPosData: ByteArray? = null

        withContext(Dispatchers.Main) {
            Toast.makeText(context, "Imprimiendo en $targetName (${activePaperWidth.name})...", Toast.LENGTH_SHORT).show()
        }

        // Becomes the job title in both the success and the failure log.
        var documentName = "Documento"

        try {
            // Soporte RawBT y Base64
            if (action.endsWith("PRINT_RAWBT_BASE64") || action.endsWith("PRINT_BASE64")) {
                // Candidates are tried in order: the "base64" extra, then EXTRA_TEXT, then the
                // data URI's scheme-specific part.
                val candidate = intent.getStringExtra("base64") 
                    ?: intent.getStringExtra(Intent.EXTRA_TEXT)
                    ?: intent.data?.schemeSpecificPart
                    
                if (!candidate.isNullOrBlank()) {
                    // Malformed Base64 makes decode throw, and the catch below logs a failed job.
                    escPosData = Base64.decode(cleanBase64(candidate), Base64.DEFAULT)
                    documentName = "Comprobante Base64"
                }
            } else if (action.endsWith("PRINT_RAWBT") || action.endsWith("PRINT_RAW")) {
                // Raw bytes are forwarded unchanged, with no init, feed or cut added.
                val rawData = intent.getByteArrayExtra("raw")
                if (rawData != null) {
                    escPosData = rawData
                    documentName = "Comprobante RAW"
                }
            } else if (intent.data?.scheme == "rawbt" || intent.data?.scheme == "printbt") {
                // This branch is reached for the rawbt or printbt schemes only when no earlier
                // action suffix matched.
                val schemeParam = intent.data!!.schemeSpecificPart!!
                // A data: form is Base64-decoded after "base64,". Any other text is URL-decoded
                // from the encoded part, so %20 becomes a space, and then sent as UTF-8 bytes with
                // no init or cut.
                if (schemeParam.startsWith("data:")) {
                    // data:...;base64,...
                    val base64Index = schemeParam.indexOf("base64,")
                    if (base64Index != -1) {
                        // Adding 7 skips the length of "base64,", so "data:x;base64,AAAA" yields
                        // "AAAA". If the marker is missing, escPosData stays null and the job
                        // later fails as having nothing printable.
                        val encLine = schemeParam.substring(base64Index + 7)
                        escPosData = Base64.decode(encLine, Base64.DEFAULT)
                        documentName = "Comprobante RawBT"
                    }
                } else if (schemeParam.isNotBlank()) {
                    // Soporte para cadenas directas URL-encoded
                    escPosData = URLDecoder.decode(intent.data!!.encodedSchemeSpecificPart, "UTF-8").toByteArray(Charsets.UTF_8)
                    documentName = "Texto RawBT"
                }
            } else if (action == Intent.ACTION_SEND) {
                // API 33 and later use the typed getter. If no stream extra is present, the
                // intent's data URI is used.
                val streamUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                } ?: intent.data
                
                if (streamUri != null) {
                    uriList.add(streamUri)
                    documentName = getFileName(context, streamUri) ?: "Comprobante"
                } else {
                    // ¿Viene por texto compartido?
                    val sharedText = intent.getStringExtra(Intent.EXTRA_TEXT)
                    if (!sharedText.isNullOrBlank()) {
                        // Shared text with no stream gets its own init, code page, feed and cut
                        // from textToEscPos.
                        escPosData = textToEscPos(sharedText)
                        documentName = "Texto compartido"
                    }
                }
            } else if (action == Intent.ACTION_SEND_MULTIPLE) {
                val uris = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
                }
                if (uris != null && uris.isNotEmpty()) {
                    uriList.addAll(uris)
                    // Three URIs give the title "3 documentos".
                    documentName = "${uriList.size} documentos"
                }
            } else if (action == Intent.ACTION_VIEW) {
                // A null action was replaced with ACTION_VIEW, so intents with data but no action
                // end up here.
                val uri = intent.data
                if (uri != null) {
                    uriList.add(uri)
                    documentName = getFileName(context, uri) ?: "Documento"
                }
            }

            // 3. Compilar los datos que se enviarán a imprimir de forma térmica
            val finalEscPosData = if (escPosData != null) {
                escPosData!!
            } else if (uriList.isNotEmpty()) {
                // Init and code page are written once at the start, before all URIs.
                val byteOut = ByteArrayOutputStream()
                byteOut.write(EscPosCommands.INIT_PRINTER)
                byteOut.write(EscPosCommands.CODE_PAGE_WPC1252) // Configurar formato latino para tildes

                for (uri in uriList) {
                    // Falls back to the intent type, then to an empty string, which sends the URI
                    // to the text branch.
                    val mimeType = context.contentResolver.getType(uri) ?: type
                    
                    // A URI counts as a PDF by MIME type or by a ".pdf" suffix, compared
                    // case-insensitively.
                    if (mimeType.contains("pdf", ignoreCase = true) || uri.toString().endsWith(".pdf", true)) {
                        // Es un PDF
                        val pdfInfo = PdfPrintEngine.loadPdfInfo(context, uri, activePaperWidth.dotWidth).getOrNull()
                        // If the PDF info fails to load, the count defaults to 1, so only page 0
                        // is requested.
                        val pages = (0 until (pdfInfo?.pageCount ?: 1)).toList()
                        
                        // The copy carries the active width into the engine's settings, even when
                        // it differs from the saved default.
                        val tempSettings = settings.copy(defaultPaperWidth = activePaperWidth)
                        val escPosRes = PdfPrintEngine.generateEscPosForPdf(
                            context = context,
                            uri = uri,
                            selectedPages = pages,
                            paperWidth = activePaperWidth,
                            settings = tempSettings
                        )
                        if (escPosRes.isSuccess) {
                            byteOut.write(escPosRes.getOrThrow())
                        } else {
                            // A failed PDF aborts the whole job, so documents already written to
                            // byteOut are not sent.
                            throw escPosRes.exceptionOrNull() ?: Exception("Error procesando PDF")
                        }
                    } else if (mimeType.startsWith("image/", ignoreCase = true)) {
                        // Es una imagen
                        val inputStream = context.contentResolver.openInputStream(uri)
                        // A null stream or an undecodable image skips that URI without an error.
                        inputStream?.use { stream ->
                            val bitmap = BitmapFactory.decodeStream(stream)
                            if (bitmap != null) {
                                val rasterizedData = BitmapRasterizer.rasterizeBitmapToEscPos(
                                    bitmap,
                                    activePaperWidth.dotWidth,
                                    settings.ditherAlgorithm,
                                    settings.darknessMultiplier,
                                    8
                                )
                                byteOut.write(rasterizedData)
                                byteOut.write(EscPosCommands.feedLines(settings.feedLinesAfterPrint))
                                if (settings.autoCutPaper) {
                                    byteOut.write(EscPosCommands.CUT_FEED_AND_PARTIAL)
                                }
                                // The bitmap is released once its raster bytes have been written.
                                bitmap.recycle()
                            }
                        }
                    } else {
                        // Texto u otro formato
                        val inputStream = context.contentResolver.openInputStream(uri)
                        inputStream?.use { stream ->
                            val text = stream.bufferedReader().readText()
                            // The file is read whole, and textToEscPos adds another init, code
                            // page, feed and cut for each text file.
                            byteOut.write(textToEscPos(text))
                        }
                    }
                }
                byteOut.toByteArray()
            } else {
                // The catch below turns this into a failed job and an error toast.
                throw IllegalStateException("No se encontraron datos imprimibles en la solicitud")
            }

            // 4. Enviar todo el trabajo de impresión por Bluetooth
            val printResult = printManager.sendData(finalEscPosData)
            // On success, the job is logged with the PDF_FILE source type and a page count of 1,
            // whatever the content, and with the number of bytes sent.
            if (printResult.isSuccess) {
                // Registrar el log
                repository.logJob(
                    PrintJob(
                        title = documentName,
                        sourceType = JobSourceType.PDF_FILE,
                        pageCount = 1,
                        bytesSent = finalEscPosData.size,
                        status = JobStatus.SUCCESS,
                        printerName = targetName
                    )
                )
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "✅ Impresión completada de forma automática", Toast.LENGTH_SHORT).show()
                }
            } else {
                // Rethrowing sends the failure through the same catch, so it is logged once.
                throw printResult.exceptionOrNull() ?: Exception("Error enviando datos por Bluetooth")
            }
        } catch (e: Exception) {
            // Catches errors from decoding, reading, PDF conversion and sending. The failed job is
            // logged with zero bytes and the exception message.
            Log.e(TAG, "Error en DirectPrintActivity", e)
            // Registrar el trabajo fallido
            repository.logJob(
                PrintJob(
                    title = documentName,
                    sourceType = JobSourceType.PDF_FILE,
                    pageCount = 1,
                    bytesSent = 0,
                    status = JobStatus.FAILED,
                    printerName = targetName,
                    errorMessage = e.localizedMessage
                )
            )
            withContext(Dispatchers.Main) {
                Toast.makeText(context, "Error al imprimir: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Strips a data-URL prefix up to the first comma, so "data:x;base64,AAAA" becomes "AAAA".
     * Input without the "data:" prefix keeps its commas.
     */
    private fun cleanBase64(input: String): String {
        var cleaned = input.trim()
        val commaIdx = cleaned.indexOf(",")
        if (commaIdx != -1 && cleaned.startsWith("data:")) {
            cleaned = cleaned.substring(commaIdx + 1)
        }
        return cleaned
    }

    /**
     * Wraps text as a complete receipt with init, the WPC1252 code page, the text, three feed
     * lines and a partial cut. The feed count and cut are fixed here and do not follow the saved
     * settings.
     */
    private fun textToEscPos(text: String): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(EscPosCommands.INIT_PRINTER)
        out.write(EscPosCommands.CODE_PAGE_WPC1252)
        
        // ISO-8859-1 stores accented Latin letters such as á as single bytes. Characters outside
        // that set are replaced during encoding.
        val bytes = text.toByteArray(Charsets.ISO_8859_1)
        out.write(bytes)
        out.write(EscPosCommands.feedLines(3))
        out.write(EscPosCommands.CUT_FEED_AND_PARTIAL)
        return out.toByteArray()
    }

    /**
     * For content URIs, the provider's DISPLAY_NAME column is queried, and any query error is
     * ignored. Otherwise, or on failure, the last path segment is returned, which may be null.
     */
    private fun getFileName(context: Context, uri: Uri): String? {
        if (uri.scheme == "content") {
            try {
                val cursor = context.contentResolver.query(uri, null, null, null, null)
                cursor?.use {
                    if (it.moveToFirst()) {
                        val index = it.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                        if (index != -1) {
                            return it.getString(index)
                        }
                    }
                }
            } catch (e: Exception) {
                // ignore
            }
        }
        return uri.lastPathSegment
    }
}
