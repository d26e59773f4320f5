/*
 * Exposes Bluetooth thermal-printer state to the UI and runs every print action. Connection flows
 * pass straight through from BluetoothPrintManager. Print settings, the loaded PDF, page
 * selection, progress and one status message live in private MutableStateFlows that are exposed
 * read-only. Each action checks its preconditions synchronously, then launches on viewModelScope,
 * raises isPrinting, builds ESC/POS bytes with PdfPrintEngine, ReceiptGenerator or raw parsing,
 * and sends them through the manager. Successful jobs are logged to the repository. Settings
 * changes update both the per-field flows and the combined PrintSettings flow, then persist
 * through PrintSettingsManager.
 */
package com.example.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.bluetooth.BluetoothPrintManager
import com.example.data.AppDatabase
import com.example.data.PrintSettingsManager
import com.example.data.PrinterRepository
import com.example.model.BarcodeType
import com.example.model.BluetoothPrinterDevice
import com.example.model.DitherAlgorithm
import com.example.model.JobSourceType
import com.example.model.JobStatus
import com.example.model.PaperWidth
import com.example.model.PrintJob
import com.example.model.PrintSettings
import com.example.model.SymbolPrintMode
import com.example.printer.EscPosCommands
import com.example.printer.PdfDocumentInfo
import com.example.printer.PdfPrintEngine
import com.example.printer.ReceiptGenerator
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn

/**
 * Lives as long as its ViewModel scope; onCleared releases the Bluetooth manager, and every
 * coroutine below runs in viewModelScope.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The application context, rather than an Activity, is what the engines, database and settings
     * manager receive for the whole life of this object.
     */
    private val context = application.applicationContext
    /**
     * Obtained through getInstance rather than constructed here, and public so the UI can reach it
     * directly.
     */
    val bluetoothManager = BluetoothPrintManager.getInstance(context)
    private val database = AppDatabase.getDatabase(context)
    val repository = PrinterRepository(database)
    private val settingsManager = PrintSettingsManager(context)

    // Reflect Bluetooth Manager States
    val connectionState = bluetoothManager.connectionState
    /**
     * These properties alias the manager's flows rather than copying them. connectedDevice is also
     * read by the print methods as the current target printer.
     */
    val connectedDevice = bluetoothManager.connectedDevice
    val pairedDevices = bluetoothManager.pairedDevices
    val discoveredDevices = bluetoothManager.discoveredDevices
    val isScanning = bluetoothManager.isScanning
    val isBluetoothEnabled = bluetoothManager.isBluetoothEnabled
    val errorMessage = bluetoothManager.errorMessage
    val keepAliveEnabled = bluetoothManager.keepAliveEnabled
    val autoReconnectEnabled = bluetoothManager.autoReconnectEnabled

    // UI Application State
    private val initialSettings = settingsManager.getSettings()

    private val _printSettings = MutableStateFlow(initialSettings)
    val printSettings: StateFlow<PrintSettings> = _printSettings.asStateFlow()

    private val _pdfInfo = MutableStateFlow<PdfDocumentInfo?>(null)
    val pdfInfo: StateFlow<PdfDocumentInfo?> = _pdfInfo.asStateFlow()

    private val _selectedPageIndices = MutableStateFlow<Set<Int>>(emptySet())
    val selectedPageIndices: StateFlow<Set<Int>> = _selectedPageIndices.asStateFlow()

    /**
     * Paper width, dither and darkness are kept in their own flows as well as inside
     * _printSettings. Every setter writes both, and printCurrentPdf merges these separate values
     * back into a settings copy before rendering.
     */
    private val _selectedPaperWidth = MutableStateFlow(initialSettings.defaultPaperWidth)
    val selectedPaperWidth: StateFlow<PaperWidth> = _selectedPaperWidth.asStateFlow()

    private val _selectedDitherAlgorithm = MutableStateFlow(initialSettings.ditherAlgorithm)
    val selectedDitherAlgorithm: StateFlow<DitherAlgorithm> = _selectedDitherAlgorithm.asStateFlow()

    private val _darknessMultiplier = MutableStateFlow(initialSettings.darknessMultiplier)
    val darknessMultiplier: StateFlow<Float> = _darknessMultiplier.asStateFlow()

    private val _isPrinting = MutableStateFlow(false)
    val isPrinting: StateFlow<Boolean> = _isPrinting.asStateFlow()

    /**
     * Holds current page to total pages. It starts at 0 to 0 and is reset to 0 to n when a PDF
     * print starts, for example 0 to 3 for three selected pages. PdfPrintEngine's onProgress
     * callback then advances it.
     */
    private val _printProgress = MutableStateFlow(0 to 0) // current to total
    val printProgress: StateFlow<Pair<Int, Int>> = _printProgress.asStateFlow()

    /**
     * One shared slot: each action overwrites it and clearStatusMessage sets it to null, so the UI
     * only ever sees the latest outcome.
     */
    private val _statusMessage = MutableStateFlow<String?>(null)
    val statusMessage: StateFlow<String?> = _statusMessage.asStateFlow()

    // Database Data
    val recentJobs = repository.recentJobs.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = emptyList()
    )

    /**
     * WhileSubscribed(5000) keeps the repository query collected for five seconds after the last
     * collector leaves, so short gaps such as a rotation do not restart it. Both lists read as
     * empty until the first emission.
     */
    val savedPrinters = repository.savedPrinters.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = emptyList()
    )

    // --- Functions ---

    fun scanDevices() {
        // Results arrive through discoveredDevices and isScanning, not through a return value.
        bluetoothManager.startScan()
    }

    fun stopScan() {
        bluetoothManager.stopScan()
    }

    fun connectDevice(device: BluetoothPrinterDevice) {
        // The status is set before the suspending connect so the UI shows progress while it runs.
        // On success the printer is stored with the currently selected paper width and autoConnect
        // false.
        viewModelScope.launch {
            _statusMessage.value = "Conectando a ${device.displayName}..."
            val result = bluetoothManager.connect(device)
            if (result.isSuccess) {
                _statusMessage.value = "Conectado exitosamente a ${device.displayName}"
                
                // Save printer into DB
                repository.savePrinter(
                    address = device.address,
                    name = device.name,
                    alias = device.alias,
                    paperWidth = _selectedPaperWidth.value,
                    isDefault = false
                )
            } else {
                _statusMessage.value = "Fallo al conectar: ${result.exceptionOrNull()?.message}"
            }
        }
    }

    fun disconnectDevice() {
        // The call is not awaited, and the status message is set right after it returns.
        bluetoothManager.disconnect()
        _statusMessage.value = "Impresora desconectada"
    }

    fun loadDocumentUri(uri: Uri) {
        viewModelScope.launch {
            _statusMessage.value = "Cargando documento..."
            // Page info is computed for the paper width selected at load time; setPaperWidth does
            // not reload it.
            val result = PdfPrintEngine.loadPdfInfo(context, uri, _selectedPaperWidth.value.dotWidth)
            if (result.isSuccess) {
                val info = result.getOrThrow()
                // The selection is reset to every page, so a pageCount of 4 gives {0, 1, 2, 3}. A
                // zero-page document gives an empty set, which printCurrentPdf rejects.
                _pdfInfo.value = info
                // Select all pages by default
                _selectedPageIndices.value = (0 until info.pageCount).toSet()
                _statusMessage.value = "Documento cargado: ${info.fileName} (${info.pageCount} pág.)"
            } else {
                _statusMessage.value = "Error al abrir PDF: ${result.exceptionOrNull()?.message}"
            }
        }
    }

    /**
     * Toggles selection of a page in the PDF print page selector (e.g. page 1, 3, 5)
     */
    fun togglePageSelection(pageIndex: Int) {
        // Works on a copy because the flow holds a read-only set, and a new value must be assigned
        // for collectors to see the change.
        val current = _selectedPageIndices.value.toMutableSet()
        if (current.contains(pageIndex)) {
            // Removing the only selected page is refused, so toggling 2 on {2} leaves {2}. An
            // empty set can still come from loadDocumentUri or clearPdf.
            if (current.size > 1) current.remove(pageIndex) // Keep at least 1 selected
        } else {
            current.add(pageIndex)
        }
        _selectedPageIndices.value = current
    }

    fun selectAllPages() {
        // Does nothing when no PDF is loaded.
        val pdf = _pdfInfo.value ?: return
        _selectedPageIndices.value = (0 until pdf.pageCount).toSet()
    }

    fun setPaperWidth(width: PaperWidth) {
        // Writes the separate flow, then the combined settings, then persists. saveSettings runs
        // on the calling thread because nothing here launches a coroutine.
        _selectedPaperWidth.value = width
        val updatedSettings = _printSettings.value.copy(defaultPaperWidth = width)
        _printSettings.value = updatedSettings
        settingsManager.saveSettings(updatedSettings)
    }

    fun setDitherAlgorithm(algorithm: DitherAlgorithm) {
        _selectedDitherAlgorithm.value = algorithm
        val updatedSettings = _printSettings.value.copy(ditherAlgorithm = algorithm)
        _printSettings.value = updatedSettings
        settingsManager.saveSettings(updatedSettings)
    }

    /**
     * The value is stored exactly as given; no range is enforced here.
     */
    fun setDarknessMultiplier(value: Float) {
        _darknessMultiplier.value = value
        val updatedSettings = _printSettings.value.copy(darknessMultiplier = value)
        _printSettings.value = updatedSettings
        settingsManager.saveSettings(updatedSettings)
    }

    /**
     * Replaces the whole settings object and copies its three fields back into the separate flows,
     * so both views match before persisting.
     */
    fun updateSettings(settings: PrintSettings) {
        _printSettings.value = settings
        _selectedPaperWidth.value = settings.defaultPaperWidth
        _selectedDitherAlgorithm.value = settings.ditherAlgorithm
        _darknessMultiplier.value = settings.darknessMultiplier
        settingsManager.saveSettings(settings)
    }

    /**
     * Executes the actual PDF print process:
     * Renders the selected pages to ESC/POS and sends them over Bluetooth.
     */
    fun printCurrentPdf() {
        // Returns silently when no PDF is loaded. Sorting makes pages print in ascending order
        // whatever order they were clicked: {4, 0, 2} becomes [0, 2, 4].
        val pdf = _pdfInfo.value ?: return
        val selectedIndices = _selectedPageIndices.value.sorted()
        // Checked before launching, so an empty selection never toggles isPrinting.
        if (selectedIndices.isEmpty()) {
            _statusMessage.value = "Seleccione al menos una página para imprimir."
            return
        }

        viewModelScope.launch {
            // isPrinting goes true before connecting, and every return@launch below resets it to
            // false first; otherwise the UI would stay busy.
            _isPrinting.value = true
            _printProgress.value = 0 to selectedIndices.size

            // 1. Connect if not connected
            var device = connectedDevice.value
            // Reconnects when there is no device or the manager reports that address as not
            // connected. It then uses the preferred printer's MAC and name from the manager, not
            // the device shown.
            if (device == null || !bluetoothManager.isPrinterConnected(device.address)) {
                _statusMessage.value = "Conectando a impresora Bluetooth..."
                // Use the preferred printer
                val preferredMac = bluetoothManager.getPreferredPrinterMac()
                val preferredName = bluetoothManager.getPreferredPrinterName()
                // Without a preferred printer there is nothing to connect to, so the job stops
                // here.
                if (preferredMac == null) {
                    _statusMessage.value = "Por favor vincule o seleccione una impresora Bluetooth primero."
                    _isPrinting.value = false
                    return@launch
                }
                val connectResult = bluetoothManager.connectByAddress(preferredMac, preferredName)
                if (connectResult.isFailure) {
                    _statusMessage.value = "No se pudo conectar a $preferredName: ${connectResult.exceptionOrNull()?.message}"
                    _isPrinting.value = false
                    return@launch
                }
                // Re-read after connecting so the job log names the printer actually connected. It
                // may still be null, hence the fallback name when logging.
                device = connectedDevice.value
            }

            // 2. Render and parse pages to ESC/POS
            _statusMessage.value = "Renderizando e imprimiendo páginas..."
            
            // Apply the currently selected paper width, dither and darkness
            val jobSettings = _printSettings.value.copy(
                defaultPaperWidth = _selectedPaperWidth.value,
                ditherAlgorithm = _selectedDitherAlgorithm.value,
                darknessMultiplier = _darknessMultiplier.value
            )

            // The settings copy above carries the on-screen width, dither and darkness. onProgress
            // writes both progress and status for each page from whatever context the engine calls
            // it in; assigning a MutableStateFlow value is thread-safe.
            val escPosResult = PdfPrintEngine.generateEscPosForPdf(
                context = context,
                uri = pdf.uri,
                selectedPages = selectedIndices,
                paperWidth = _selectedPaperWidth.value,
                settings = jobSettings,
                onProgress = { current, total ->
                    _printProgress.value = current to total
                    _statusMessage.value = "Imprimiendo página $current de $total..."
                }
            )

            // A rendering failure stops before any bytes are sent, and no job is logged for it.
            if (escPosResult.isFailure) {
                _statusMessage.value = "Error al procesar PDF: ${escPosResult.exceptionOrNull()?.message}"
                _isPrinting.value = false
                return@launch
            }

            // 3. Send the data over Bluetooth in chunks
            val escPosBytes = escPosResult.getOrThrow()
            // The status shows the total byte count of the rendered ESC/POS stream before transfer
            // starts.
            _statusMessage.value = "Enviando datos por Bluetooth (${escPosBytes.size} bytes)..."
            
            // Only this path passes chunkSize and chunkDelayMs from settings; the other sendData
            // calls rely on the manager's defaults.
            val transferRes = bluetoothManager.sendData(
                bytes = escPosBytes,
                chunkSize = jobSettings.chunkSize,
                chunkDelayMs = jobSettings.chunkDelayMs
            )

            // Both outcomes are logged. A failed job records bytesSent as 0 and the
            // exception message as errorMessage.
            if (transferRes.isSuccess) {
                _statusMessage.value = "¡Impresión finalizada con éxito!"
                // Log successful print job
                repository.logJob(
                    PrintJob(
                        title = pdf.fileName,
                        sourceType = JobSourceType.PDF_FILE,
                        pageCount = selectedIndices.size,
                        bytesSent = escPosBytes.size,
                        status = JobStatus.SUCCESS,
                        printerName = device?.displayName ?: "Impresora Térmica"
                    )
                )
            } else {
                _statusMessage.value = "Error al enviar a la impresora: ${transferRes.exceptionOrNull()?.message}"
                // Log failed job
                repository.logJob(
                    PrintJob(
                        title = pdf.fileName,
                        sourceType = JobSourceType.PDF_FILE,
                        pageCount = selectedIndices.size,
                        bytesSent = 0,
                        status = JobStatus.FAILED,
                        printerName = device?.displayName ?: "Impresora Térmica",
                        errorMessage = transferRes.exceptionOrNull()?.message
                    )
                )
            }

            // Reached on both the success and failure paths of the transfer.
            _isPrinting.value = false
        }
    }

    /**
     * Builds and prints a sample thermal receipt
     */
    fun printDemoTicket(
        storeName: String = "TIENDA DEMO EJEMPLO",
        cashier: String = "Cajero 01"
    ) {
        // Needs an existing connection and, unlike PDF printing, does not reconnect. The device
        // captured here supplies the name for the job log.
        val device = connectedDevice.value ?: run {
            _statusMessage.value = "Conecte una impresora Bluetooth primero."
            return
        }
        viewModelScope.launch {
            _isPrinting.value = true
            _statusMessage.value = "Imprimiendo ticket de prueba..."

            // The full settings object comes from _printSettings, while the width comes from the
            // separate selected-width flow.
            val receiptData = ReceiptGenerator.buildDemoReceipt(
                storeName = storeName,
                cashier = cashier,
                paperWidth = _selectedPaperWidth.value,
                settings = _printSettings.value
            )

            // A failed send updates only the status message; no job is logged.
            val result = bluetoothManager.sendData(receiptData)
            if (result.isSuccess) {
                _statusMessage.value = "¡Ticket de prueba impreso correctamente!"
                repository.logJob(
                    PrintJob(
                        title = "Ticket Demo ($storeName)",
                        sourceType = JobSourceType.TEST_TICKET,
                        pageCount = 1,
                        bytesSent = receiptData.size,
                        status = JobStatus.SUCCESS,
                        printerName = device.displayName
                    )
                )
            } else {
                _statusMessage.value = "Error al imprimir: ${result.exceptionOrNull()?.message}"
            }

            _isPrinting.value = false
        }
    }

    /**
     * Prints the custom plain text dialog
     */
    fun printCustomText(
        text: String,
        isCentered: Boolean,
        isRightAligned: Boolean,
        isBold: Boolean,
        isDoubleSize: Boolean,
        isUnderline: Boolean
    ) {
        val device = connectedDevice.value ?: run {
            _statusMessage.value = "Conecte una impresora Bluetooth primero."
            return
        }
        // Checked after the connection, so a missing printer takes priority over a blank text
        // message.
        if (text.isBlank()) {
            _statusMessage.value = "Ingrese el texto que desea imprimir."
            return
        }
        viewModelScope.launch {
            _isPrinting.value = true
            _statusMessage.value = "Imprimiendo texto..."

            // Feed lines and auto-cut come from the stored settings, not from the dialog
            // arguments.
            val builtData = ReceiptGenerator.buildCustomText(
                text = text,
                isCentered = isCentered,
                isRightAligned = isRightAligned,
                isBold = isBold,
                isDoubleSize = isDoubleSize,
                isUnderline = isUnderline,
                feedLines = _printSettings.value.feedLinesAfterPrint,
                autoCut = _printSettings.value.autoCutPaper
            )

            val result = bluetoothManager.sendData(builtData)
            if (result.isSuccess) {
                _statusMessage.value = "¡Texto impreso con éxito!"
                // The title keeps the first 20 characters and always appends an ellipsis, so
                // "Hola" becomes "Texto: Hola...".
                repository.logJob(
                    PrintJob(
                        title = "Texto: ${text.take(20)}...",
                        sourceType = JobSourceType.CUSTOM_TEXT,
                        pageCount = 1,
                        bytesSent = builtData.size,
                        status = JobStatus.SUCCESS,
                        printerName = device.displayName
                    )
                )
            } else {
                _statusMessage.value = "Error al imprimir texto: ${result.exceptionOrNull()?.message}"
            }
            _isPrinting.value = false
        }
    }

    /**
     * Prints a QR or CODE128 barcode using native ESC/POS symbol commands
     */
    fun printBarcodeOrQr(data: String, isQr: Boolean) {
        // Maps the flag to QR or CODE128 and always uses NATIVE_ESC_POS mode.
        printSymbol(data, if (isQr) BarcodeType.QR else BarcodeType.CODE128, SymbolPrintMode.NATIVE_ESC_POS)
    }

    fun printSymbol(data: String, type: BarcodeType, mode: SymbolPrintMode) {
        val device = connectedDevice.value ?: run {
            _statusMessage.value = "Conecte una impresora Bluetooth primero."
            return
        }
        if (data.isBlank()) {
            _statusMessage.value = "Ingrese el valor del código."
            return
        }

        viewModelScope.launch {
            _isPrinting.value = true
            // An IllegalArgumentException from the builder becomes the status text and resets
            // isPrinting. Other exception types are not caught here.
            val bytes = try {
                ReceiptGenerator.buildSymbolPrint(
                    data = data,
                    type = type,
                    mode = mode,
                    paperWidth = _selectedPaperWidth.value,
                    feedLines = _printSettings.value.feedLinesAfterPrint,
                    autoCut = _printSettings.value.autoCutPaper
                )
            } catch (exception: IllegalArgumentException) {
                _statusMessage.value = exception.message
                _isPrinting.value = false
                return@launch
            }

            val result = bluetoothManager.sendData(bytes)
            if (result.isSuccess) {
                _statusMessage.value = "¡Código impreso con éxito!"
                // Unlike custom text, the title holds the full symbol value without truncation.
                repository.logJob(
                    PrintJob(
                        title = "${type.label} (${mode.label}): " + data,
                        sourceType = JobSourceType.BARCODE_QR,
                        pageCount = 1,
                        bytesSent = bytes.size,
                        status = JobStatus.SUCCESS,
                        printerName = device.displayName
                    )
                )
            } else {
                _statusMessage.value = "Error: ${result.exceptionOrNull()?.message}"
            }

            _isPrinting.value = false
        }
    }

    /**
     * Submits developer raw HEX byte string directly.
     */
    fun sendRawHex(hexString: String) {
        // Checks only that a device is recorded, not that the link is live.
        if (connectedDevice.value == null) {
            _statusMessage.value = "Conecte una impresora Bluetooth primero."
            return
        }

        try {
            // Only spaces and newlines are stripped. Tabs or a 0x prefix stay in the string, make
            // toInt(16) throw, and end in the catch below.
            val cleanHex = hexString.replace(" ", "").replace("\n", "")
            // Odd lengths cannot split into byte pairs; for example "1B4" has 3 characters and is
            // rejected.
            if (cleanHex.length % 2 != 0) {
                _statusMessage.value = "Cadena HEX inválida (número impar de caracteres)"
                return
            }

            // Parse hex string bytes
            val bytes = ByteArray(cleanHex.length / 2)
            // Each byte comes from two hex characters. "FF" parses to 255, and toByte wraps it to
            // -1, which is the same bit pattern.
            for (i in bytes.indices) {
                val valStr = cleanHex.substring(i * 2, i * 2 + 2)
                val byteVal = valStr.toInt(16)
                bytes[i] = byteVal.toByte()
            }

            // Parsing runs synchronously before this launch. Exceptions inside the coroutine are
            // not caught by the surrounding try, since it finishes once launch returns.
            viewModelScope.launch {
                _isPrinting.value = true
                val sendRes = bluetoothManager.sendData(bytes)
                if (sendRes.isSuccess) {
                    _statusMessage.value = "¡Comando HEX enviado (${bytes.size} bytes)!"
                } else {
                    _statusMessage.value = "Error: ${sendRes.exceptionOrNull()?.message}"
                }
                _isPrinting.value = false
            }
        } catch (e: Exception) {
            // A NumberFormatException from toInt(16) on a non-hex pair lands here, and nothing is
            // sent.
            _statusMessage.value = "Error en formato HEX: ${e.message}"
        }
    }

    /**
     * Sends cash drawer opening command directly
     */
    fun openCashDrawer() {
        if (connectedDevice.value == null) {
            _statusMessage.value = "Conecte una impresora Bluetooth primero."
            return
        }
        // Leaves isPrinting untouched and reports the send's success or failure in the status.
        viewModelScope.launch {
            val res = bluetoothManager.sendData(EscPosCommands.OPEN_CASH_DRAWER_PIN2)
            if (res.isSuccess) {
                _statusMessage.value = "Comando de apertura de cajón enviado"
            } else {
                _statusMessage.value = "Error: ${res.exceptionOrNull()?.message}"
            }
        }
    }
    
    fun setKeepAliveEnabled(enabled: Boolean) {
        // Stored only in the manager; keepAliveEnabled reflects it back through the aliased flow.
        bluetoothManager.setKeepAliveEnabled(enabled)
    }

    fun setAutoReconnectEnabled(enabled: Boolean) {
        bluetoothManager.setAutoReconnectEnabled(enabled)
    }

    fun clearStatusMessage() {
        _statusMessage.value = null
    }

    fun clearPdf() {
        // The selection is emptied too, so a later printCurrentPdf returns early until a new
        // document is loaded.
        _pdfInfo.value = null
        _selectedPageIndices.value = emptySet()
    }
    
    fun clearHistory() {
        viewModelScope.launch {
            // The confirmation is set only after the suspending clear returns.
            repository.clearHistory()
            _statusMessage.value = "Historial borrado"
        }
    }

    // Clean up on exit
    override fun onCleared() {
        // viewModelScope is cancelled when the ViewModel is cleared, so pending launches stop; the
        // shared manager is then told to clean up.
        super.onCleared()
        bluetoothManager.cleanup()
    }
}
