/*
 * Builds complete ESC/POS byte streams for thermal printers, each returned as a fresh ByteArray
 * assembled in a ByteArrayOutputStream. Every public builder starts with the printer init command,
 * writes formatting commands before the text they affect and switches them off afterward, then
 * ends with line feeds and an optional partial cut. The demo receipt lays out columns with the
 * private helpers, which pad or truncate text to the paper's characters per line. The symbol
 * builders validate data through BarcodePrinter before emitting native or raster output. The
 * object keeps no state, so calls are independent of each other.
 */
package com.example.printer

import com.example.model.BarcodeType
import com.example.model.PaperWidth
import com.example.model.PrintSettings
import com.example.model.SymbolPrintMode
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Constructor de tickets térmicos con comandos ESC/POS.
 * - Adapta el formato al ancho de papel (caracteres por línea y puntos)
 * - Comandos ESC/POS nativos para códigos QR y de barras
 * - Modos visuales (negrita, doble tamaño, subrayado, alineación)
 * - Corte de papel configurable y líneas finales de avance de papel
 */
object ReceiptGenerator {

    /**
     * Default arguments are evaluated on each call, so an omitted ticketNumber gets a new random
     * four-digit suffix every time. That same value then feeds the printed ticket line, the QR
     * payload and the barcode, which keeps all three consistent.
     */
    fun buildDemoReceipt(
        storeName: String = "TIENDA DEMO CFACT",
        cashier: String = "Cajero 01",
        ticketNumber: String = "TK-${(1000..9999).random()}",
        paperWidth: PaperWidth = PaperWidth.MM_58,
        settings: PrintSettings = PrintSettings()
    ): ByteArray {
        val baos = ByteArrayOutputStream()
        // This column count is used by every separator and padded line below, while the dot width
        // separately picks the table layout and the QR size.
        val w = paperWidth.charsPerLine

        // 1. Inicializar y configurar página de caracteres
        baos.write(EscPosCommands.INIT_PRINTER)
        // The code page is selected after INIT_PRINTER because initialization resets the printer's
        // settings.
        baos.write(EscPosCommands.CODE_PAGE_CP850)

        // 2. Encabezado (Alineado al centro, Negrita, Doble Altura)
        baos.write(EscPosCommands.ALIGN_CENTER)
        baos.write(EscPosCommands.BOLD_ON)
        baos.write(EscPosCommands.TEXT_DOUBLE_HEIGHT)
        baos.write(EscPosCommands.textBytes("$storeName\n"))
        // Size and bold are switched off right after the store name so the address lines print at
        // normal weight and size.
        baos.write(EscPosCommands.TEXT_NORMAL)
        baos.write(EscPosCommands.BOLD_OFF)

        baos.write(EscPosCommands.textBytes("RUC / NIT: 20000000001\n"))
        baos.write(EscPosCommands.textBytes("Av. Principal 123 - Centro\n"))
        baos.write(EscPosCommands.textBytes("Tel: +1 800-555-0100\n"))

        // The timestamp is formatted with the device's default locale at the moment of the call.
        val timeStamp = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(Date())
        baos.write(EscPosCommands.textBytes(separatorLine(w) + "\n"))

        // 3. Datos de Transacción (Izquierda)
        baos.write(EscPosCommands.ALIGN_LEFT)
        baos.write(EscPosCommands.textBytes("Ticket: $ticketNumber\n"))
        baos.write(EscPosCommands.textBytes("Fecha:  $timeStamp\n"))
        baos.write(EscPosCommands.textBytes("Atendido por: $cashier\n"))
        baos.write(EscPosCommands.textBytes(separatorLine(w) + "\n"))

        // 4. Cabecera de Productos (Cant, Desc, Precio, Total)
        // Adaptamos la tabla en ancho reducido
        if (paperWidth.dotWidth >= 512) {
            // Formato amplio (512 puntos o más)
            baos.write(EscPosCommands.BOLD_ON)
            // Both branches print the same header. They differ in the item rows: the wide layout
            // adds the unit price through formatProductLine, and the narrow one keeps only
            // shortened names and totals.
            baos.write(EscPosCommands.textBytes(formatLine("Cant Descripcion", "Total", w) + "\n"))
            baos.write(EscPosCommands.BOLD_OFF)
            baos.write(EscPosCommands.textBytes(separatorLine(w) + "\n"))

            // Productos demo
            baos.write(EscPosCommands.textBytes(formatProductLine("2x", "Cafe Espresso Americano", "4.50", "9.00", w) + "\n"))
            baos.write(EscPosCommands.textBytes(formatProductLine("1x", "Sandwich de Jamon y Queso", "8.50", "8.50", w) + "\n"))
            baos.write(EscPosCommands.textBytes(formatProductLine("3x", "Agua Mineral 500ml", "1.50", "4.50", w) + "\n"))
            baos.write(EscPosCommands.textBytes(formatProductLine("1x", "Postre Tarta de Frutas", "6.00", "6.00", w) + "\n"))
        } else {
            // Formato estrecho (menos de 512 puntos)
            baos.write(EscPosCommands.BOLD_ON)
            baos.write(EscPosCommands.textBytes(formatLine("Cant Descripcion", "Total", w) + "\n"))
            baos.write(EscPosCommands.BOLD_OFF)
            baos.write(EscPosCommands.textBytes(separatorLine(w) + "\n"))

            baos.write(EscPosCommands.textBytes(formatLine("2x Cafe Espresso", "$9.00", w) + "\n"))
            baos.write(EscPosCommands.textBytes(formatLine("1x Sandwich Jamon", "$8.50", w) + "\n"))
            baos.write(EscPosCommands.textBytes(formatLine("3x Agua Mineral", "$4.50", w) + "\n"))
            baos.write(EscPosCommands.textBytes(formatLine("1x Tarta Frutas", "$6.00", w) + "\n"))
        }
        baos.write(EscPosCommands.textBytes(separatorLine(w) + "\n"))

        // 5. Totales (alineados a los extremos o tamaño doble)
        baos.write(EscPosCommands.textBytes(formatLine("SUBTOTAL:", "$23.73", w) + "\n"))
        baos.write(EscPosCommands.textBytes(formatLine("IMPUESTO / IVA (18%):", "$4.27", w) + "\n"))
        baos.write(EscPosCommands.BOLD_ON)
        baos.write(EscPosCommands.TEXT_DOUBLE_SIZE)
        // For example, with w = 32 the TOTAL row is padded to 16 columns.
        baos.write(EscPosCommands.textBytes(formatLine("TOTAL:", "$28.00", w / 2) + "\n")) // Escalando el ancho para que no desborde
        baos.write(EscPosCommands.TEXT_NORMAL)
        baos.write(EscPosCommands.BOLD_OFF)

        baos.write(EscPosCommands.textBytes(separatorLine(w) + "\n"))
        baos.write(EscPosCommands.textBytes("Forma de Pago: Efectivo\n"))
        baos.write(EscPosCommands.textBytes("Entregado: $30.00  Cambio: $2.00\n"))
        baos.write(EscPosCommands.textBytes(separatorLine(w) + "\n"))

        // 6. Símbolos dinámicos Nativos (Códigos QR y de Barras)
        baos.write(EscPosCommands.ALIGN_CENTER)
        baos.write(EscPosCommands.textBytes("Escanear para comprobar factura:\n"))
        
        // Generador Nativo de QR
        baos.write(EscPosCommands.buildQrCodeEscPos("https://tickets.example/ticket/$ticketNumber?total=28.00", if (paperWidth.dotWidth >= 512) 6 else 5))

        baos.write(EscPosCommands.textBytes("\nCodigo de Barras:\n"))
        
        // Generador Nativo de Barras
        baos.write(EscPosCommands.buildBarcodeCode128("CFACT$ticketNumber", 50))

        // 7. Pie de página (centrado, despedida corporativa)
        baos.write(EscPosCommands.ALIGN_CENTER)
        baos.write(EscPosCommands.textBytes("\n*** GRACIAS POR SU COMPRA ***\n"))
        baos.write(EscPosCommands.textBytes("Impreso via Cfact Printer Service\n"))

        // 8. Alimentación vertical de margen y corte opcional
        baos.write(EscPosCommands.feedLines(settings.feedLinesAfterPrint))
        // Feed lines are always written before the optional cut, and the cut command is omitted
        // entirely when autoCutPaper is false.
        if (settings.autoCutPaper) {
            baos.write(EscPosCommands.CUT_FEED_AND_PARTIAL)
        }

        return baos.toByteArray()
    }

    /**
     * Constructor dinámico de ticket según parámetros de formato del usuario y texto ingresado.
     */
    fun buildCustomText(
        text: String,
        isCentered: Boolean = false,
        isRightAligned: Boolean = false,
        isBold: Boolean = false,
        isDoubleSize: Boolean = false,
        isUnderline: Boolean = false,
        feedLines: Int = 3,
        autoCut: Boolean = true
    ): ByteArray {
        val baos = ByteArrayOutputStream()

        // 1. Inicializar y Code Page para caracteres hispanos
        baos.write(EscPosCommands.INIT_PRINTER)
        baos.write(EscPosCommands.CODE_PAGE_CP850)

        // 2. Aplicar parámetros de texto dinámicos
        baos.write(
            when {
                // Centering takes precedence, so if both isCentered and isRightAligned are true,
                // only ALIGN_CENTER is written.
                isCentered -> EscPosCommands.ALIGN_CENTER
                isRightAligned -> EscPosCommands.ALIGN_RIGHT
                else -> EscPosCommands.ALIGN_LEFT
            }
        )

        if (isBold) baos.write(EscPosCommands.BOLD_ON)
        if (isUnderline) baos.write(EscPosCommands.UNDERLINE_ON)
        // Each style command is written only when its flag is set, and all of them come before any
        // text so that every line is affected.
        if (isDoubleSize) baos.write(EscPosCommands.TEXT_DOUBLE_SIZE)

        // 3. Escribir el contenido del usuario línea por línea
        val splitLines = text.split("\n")
        for (line in splitLines) {
            baos.write(EscPosCommands.textBytes(line + "\n"))
        }

        // 4. Restablecer parámetros de texto normal
        baos.write(EscPosCommands.TEXT_NORMAL)
        // These resets are written whether or not the matching flag was set, and alignment is left
        // as chosen above.
        baos.write(EscPosCommands.BOLD_OFF)
        baos.write(EscPosCommands.UNDERLINE_OFF)

        // 5. Alimentación y corte
        baos.write(EscPosCommands.feedLines(feedLines))
        if (autoCut) {
            baos.write(EscPosCommands.CUT_FEED_AND_PARTIAL)
        }

        return baos.toByteArray()
    }

    /**
     * Genera el código de barras o QR con comandos ESC/POS nativos listo para imprimir.
     */
    fun buildBarcodeOrQrPrint(
        data: String,
        isQr: Boolean,
        paperWidth: PaperWidth,
        feedLines: Int = 3,
        autoCut: Boolean = true
    ): ByteArray = buildSymbolPrint(
        data = data,
        type = if (isQr) BarcodeType.QR else BarcodeType.CODE128,
        mode = SymbolPrintMode.NATIVE_ESC_POS,
        paperWidth = paperWidth,
        feedLines = feedLines,
        autoCut = autoCut,
    )

    fun buildSymbolPrint(
        data: String,
        type: BarcodeType,
        mode: SymbolPrintMode,
        paperWidth: PaperWidth,
        feedLines: Int = 3,
        autoCut: Boolean = true,
    ): ByteArray {
        // Validation runs before any bytes are built, so invalid data throws the failure held by
        // the Result and nothing is returned. The validated value, not the raw input, is both
        // printed and encoded.
        val valid = BarcodePrinter.validate(type, data).getOrThrow()
        val baos = ByteArrayOutputStream()
        // Unlike the other builders, this one selects no code page, so the header and content use
        // whatever page the printer starts with after init.
        baos.write(EscPosCommands.INIT_PRINTER)
        baos.write(EscPosCommands.ALIGN_CENTER)
        baos.write(EscPosCommands.BOLD_ON)
        baos.write(EscPosCommands.textBytes("PRUEBA ${type.label} (${mode.label})\n"))
        baos.write(EscPosCommands.BOLD_OFF)
        baos.write(EscPosCommands.textBytes("Contenido: $valid\n\n"))
        // Native mode gets a size argument of 7 on papers of 512 dots or more and 5 otherwise.
        // Raster mode instead receives the full dot width.
        baos.write(
            if (mode == SymbolPrintMode.NATIVE_ESC_POS) {
                BarcodePrinter.native(
                    type,
                    valid,
                    if (paperWidth.dotWidth >= 512) 7 else 5,
                )
            } else {
                BarcodePrinter.raster(
                    type,
                    valid,
                    paperWidth.dotWidth,
                )
            }
        )
        baos.write(EscPosCommands.feedLines(feedLines))
        if (autoCut) baos.write(EscPosCommands.CUT_FEED_AND_PARTIAL)
        return baos.toByteArray()
    }

    /**
     * coerceAtLeast(1) keeps the separator at one dash or more, even for a zero or negative width.
     */
    private fun separatorLine(cols: Int): String = "-".repeat(cols.coerceAtLeast(1))

    /**
     * When both parts fit, spaces are inserted to reach exactly totalCols characters. For example,
     * SUBTOTAL: (9 characters) and $23.73 (6 characters) at 32 columns get 17 spaces between them.
     * Otherwise left is cut to leave room for one space. For example, IMPUESTO / IVA (18%): (21
     * characters) with $4.27 (5 characters) at 24 columns becomes its first 18 characters, a space
     * and the price, 24 characters in all.
     */
    private fun formatLine(left: String, right: String, totalCols: Int): String {
        val spaces = totalCols - left.length - right.length
        return if (spaces > 0) {
            left + " ".repeat(spaces) + right
        } else {
            // When spaces is exactly zero the text would fit, but it still lands here and loses
            // one character of left to the separating space. take rejects a negative count, so
            // right must be shorter than totalCols.
            val truncatedLeft = left.take(totalCols - right.length - 1)
            "$truncatedLeft $right"
        }
    }

    /**
     * Price and total form a single right-hand block joined by one space, so in the truncation
     * case only the quantity and description part is shortened.
     */
    private fun formatProductLine(qty: String, desc: String, price: String, total: String, totalCols: Int): String {
        val quantityAndDesc = "$qty $desc"
        val pricesAndTotal = "$price $total"
        return formatLine(quantityAndDesc, pricesAndTotal, totalCols)
    }
}
