/*
 * Reports printers to the Android print framework: an emulator entry, a save-into-gallery entry
 * and one entry per paired Bluetooth device. Every entry gets the same thermal-roll capabilities,
 * and the default roll follows the stored paper width. Discovery, validation and state tracking
 * each rebuild the list through getAllPrinters and push the result with addPrinters. Ids that the
 * fresh list lacks get fallback info, so the framework still gets an answer for them. Local ids
 * are "virtual", "save_into_gallery" or "bt:" plus the device address, and the fallback path reads
 * those same prefixes back. No state is kept between calls.
 */
package com.example.service

import android.bluetooth.BluetoothManager
import android.content.Context
import android.print.PrintAttributes
import android.print.PrinterCapabilitiesInfo
import android.print.PrinterId
import android.print.PrinterInfo
import android.printservice.PrinterDiscoverySession

import com.example.bluetooth.BluetoothPrintManager
import com.example.data.PrintSettingsManager
import com.example.model.PaperWidth

class RawBTPrinterDiscoverySession(
    private val service: RawBTPrintService
) : PrinterDiscoverySession() {

    /**
     * Reads the paper width once and builds a new list on every call, in this order: emulator,
     * gallery, then bonded devices in the adapter's iteration order.
     */
    private fun getAllPrinters(): List<PrinterInfo> {
        val printers = mutableListOf<PrinterInfo>()
        val context = service.applicationContext
        val settings = PrintSettingsManager(context)
        val defaultWidth = settings.getPaperWidth()

        // 1. Add virtual Emulator printer
        val virtualId = service.generatePrinterId("virtual")
        val virtualPrinter = PrinterInfo.Builder(
            virtualId,
            "virtual",
            PrinterInfo.STATUS_IDLE
        )
            .setDescription("Acme - Emulator")
            .setCapabilities(buildCapabilities(virtualId, defaultWidth))
            .build()
        printers.add(virtualPrinter)

        // 2. Add Save into gallery printer
        val galleryId = service.generatePrinterId("save_into_gallery")
        val galleryPrinter = PrinterInfo.Builder(
            galleryId,
            "save_into_gallery",
            PrinterInfo.STATUS_IDLE
        )
            .setDescription("Acme - Save into gallery")
            .setCapabilities(buildCapabilities(galleryId, defaultWidth))
            .build()
        printers.add(galleryPrinter)

        // 3. Add paired Bluetooth ESC/POS thermal printers
        val bluetoothManager = service.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val bluetoothAdapter = bluetoothManager?.adapter
        // Bluetooth entries are added only when an adapter exists and is enabled, so with
        // Bluetooth off the list holds just the two fixed entries.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled) {
            // An exception while iterating ends the Bluetooth part early, but devices already
            // added stay in the list.
            try {
                val bondedDevices = bluetoothAdapter.bondedDevices
                if (bondedDevices != null) {
                    for (device in bondedDevices) {
                        // The default name is used both when the name is null and when reading it
                        // throws.
                        val deviceName = try { device.name ?: "Impresora Bluetooth" } catch (e: Exception) { "Impresora Bluetooth" }
                        // A device whose address can't be read is skipped, because the address is
                        // what makes its printer id unique.
                        val deviceAddress = try { device.address } catch (e: Exception) { null } ?: continue

                        // The local id becomes "bt:" followed by the address, which
                        // buildFallbackPrinterInfo later strips to rebuild a display name.
                        val printerId = service.generatePrinterId("bt:$deviceAddress")
                        
                        val printerInfo = PrinterInfo.Builder(
                            printerId,
                            "$deviceName ($deviceAddress)",
                            PrinterInfo.STATUS_IDLE
                        )
                            .setDescription("Impresora Térmica Bluetooth ESC/POS")
                            .setCapabilities(buildCapabilities(printerId, defaultWidth))
                            .build()
                        printers.add(printerInfo)
                    }
                }
            } catch (e: Exception) {
                // Permission or system errors reading paired devices are ignored
            }
        }

        return printers
    }

    /**
     * priorityList is not consulted; all printers are reported in one batch.
     */
    override fun onStartPrinterDiscovery(priorityList: MutableList<PrinterId>) {
        addPrinters(getAllPrinters())
    }

    override fun onStopPrinterDiscovery() {
        // No-op
    }

    override fun onValidatePrinters(printerIds: MutableList<PrinterId>) {
        val context = service.applicationContext
        val settings = PrintSettingsManager(context)
        val defaultWidth = settings.getPaperWidth()
        val printers = getAllPrinters()
        // Each requested id keeps its place in the result, and an id missing from the fresh list
        // gets fallback info instead of being dropped. One example is a "bt:" id while the adapter
        // is off.
        val validatedPrinters = printerIds.map { id ->
            printers.find { it.id == id } ?: buildFallbackPrinterInfo(id, defaultWidth)
        }
        addPrinters(validatedPrinters)
    }

    override fun onStartPrinterStateTracking(printerId: PrinterId) {
        val context = service.applicationContext
        val settings = PrintSettingsManager(context)
        val defaultWidth = settings.getPaperWidth()
        val printers = getAllPrinters()
        // Uses the same lookup as validation but for a single id, so tracking never fails for an
        // unknown id.
        val printerInfo = printers.find { it.id == printerId } ?: buildFallbackPrinterInfo(printerId, defaultWidth)
        addPrinters(listOf(printerInfo))
    }

    override fun onStopPrinterStateTracking(printerId: PrinterId) {
        // No-op
    }

    override fun onDestroy() {
        // No-op
    }

    /**
     * Rebuilds name and description from the local id alone, without touching the Bluetooth
     * adapter.
     */
    private fun buildFallbackPrinterInfo(printerId: PrinterId, defaultWidth: PaperWidth): PrinterInfo {
        // A null local id is treated as the emulator.
        val localId = printerId.localId ?: "virtual"
        val name = when {
            localId == "virtual" -> "virtual"
            localId == "save_into_gallery" -> "save_into_gallery"
            // The name uses the manager's preferred printer name rather than the device's own
            // name, followed by the address taken from the id.
            localId.startsWith("bt:") -> {
                val address = localId.removePrefix("bt:")
                val context = service.applicationContext
                val manager = BluetoothPrintManager.getInstance(context)
                "${manager.getPreferredPrinterName()} ($address)"
            }
            else -> localId
        }
        // Any local id other than the two fixed ones gets the Bluetooth description, including ids
        // that reach the plain else branch above.
        val description = when {
            localId == "virtual" -> "Acme - Emulator"
            localId == "save_into_gallery" -> "Acme - Save into gallery"
            else -> "Impresora Térmica Bluetooth ESC/POS"
        }
        return PrinterInfo.Builder(
            printerId,
            name,
            PrinterInfo.STATUS_IDLE
        )
            .setDescription(description)
            .setCapabilities(buildCapabilities(printerId, defaultWidth))
            .build()
    }

    /**
     * Widths are printable widths at 203 DPI. 384 dots / 203 ≈ 1.89 in = 1889 mils ≈ 48 mm, and
     * 576 / 203 ≈ 2.835 in = 2835 mils ≈ 72 mm. The 31500-mil height is about 800 mm of roll.
     */
    private fun buildCapabilities(printerId: PrinterId, defaultWidth: PaperWidth): PrinterCapabilitiesInfo {
        // Media sizes are given in mils (thousandths of an inch)
        val mediaROLL58 = PrintAttributes.MediaSize(
            "ROLL_58MM",
            "Rollo Térmico 58 mm (384 px)",
            1889,
            31500
        )
        val mediaROLL80 = PrintAttributes.MediaSize(
            "ROLL_80MM",
            "Rollo Térmico 80 mm (576 px)",
            2835,
            31500
        )

        // This is the only resolution offered, and it is marked as the default.
        val res = PrintAttributes.Resolution("res_203", "203 DPI (Térmica)", 203, 203)

        // Default roll: 58 mm is the default only for MM_58, and 80 mm is the default whenever
        // dotWidth is at least 512, e.g. 576. A4 and Letter are listed but never the default.
        return PrinterCapabilitiesInfo.Builder(printerId)
            .addMediaSize(mediaROLL58, defaultWidth == PaperWidth.MM_58)
            .addMediaSize(mediaROLL80, defaultWidth.dotWidth >= 512)
            .addMediaSize(PrintAttributes.MediaSize.ISO_A4, false)
            .addMediaSize(PrintAttributes.MediaSize.NA_LETTER, false)
            .addResolution(res, true)
            .setColorModes(PrintAttributes.COLOR_MODE_MONOCHROME, PrintAttributes.COLOR_MODE_MONOCHROME)
            .setMinMargins(PrintAttributes.Margins(0, 0, 0, 0))
            .build()
    }
}
