/*
 * Builds raw ESC/POS byte sequences for a receipt printer. Fixed commands are exposed as shared
 * byte arrays, and functions assemble commands whose bytes depend on text, barcode data, QR
 * payloads or raster sizes. Callers concatenate these arrays in print order. The vals are single
 * mutable instances, so writing into one changes it for every later use, while builders return
 * fresh arrays. EscPosStreamFramer reuses GS and the same length layouts to split a finished
 * stream without cutting a barcode, QR or raster block.
 */
package com.example.printer

import java.io.ByteArrayOutputStream
import java.nio.charset.Charset

object EscPosCommands {

    val ESC: Byte = 0x1B.toByte()
    val GS: Byte = 0x1D.toByte()
    val FS: Byte = 0x1C.toByte()
    val LF: Byte = 0x0A
    val CR: Byte = 0x0D

    // ── INICIALIZACIÓN ────────────────────────────────────────────────────────

    val INIT_PRINTER = byteArrayOf(ESC, 0x40)

    // ── ALINEACIÓN ────────────────────────────────────────────────────────────

    val ALIGN_LEFT = byteArrayOf(ESC, 0x61, 0x00)
    val ALIGN_CENTER = byteArrayOf(ESC, 0x61, 0x01)
    val ALIGN_RIGHT = byteArrayOf(ESC, 0x61, 0x02)

    // ── ESTILOS DE TEXTO ──────────────────────────────────────────────────────

    val BOLD_ON = byteArrayOf(ESC, 0x45, 0x01)
    val BOLD_OFF = byteArrayOf(ESC, 0x45, 0x00)

    val UNDERLINE_ON = byteArrayOf(ESC, 0x2D, 0x01)
    val UNDERLINE_OFF = byteArrayOf(ESC, 0x2D, 0x00)

    val INVERT_ON = byteArrayOf(GS, 0x42, 0x01)
    val INVERT_OFF = byteArrayOf(GS, 0x42, 0x00)

    val TEXT_NORMAL = byteArrayOf(GS, 0x21, 0x00)
    val TEXT_DOUBLE_HEIGHT = byteArrayOf(GS, 0x21, 0x01)
    val TEXT_DOUBLE_WIDTH = byteArrayOf(GS, 0x21, 0x10)
    val TEXT_DOUBLE_SIZE = byteArrayOf(GS, 0x21, 0x11)
    val TEXT_TRIPLE_SIZE = byteArrayOf(GS, 0x21, 0x22)

    // ── SALTOS DE LÍNEA ───────────────────────────────────────────────────────

    val FEED_LINE = byteArrayOf(LF)

    fun feedLines(lines: Int): ByteArray {
        // The count is clamped before it is narrowed to one byte, so 0 becomes 1 and 50 becomes
        // 20.
        val n = lines.coerceIn(1, 20).toByte()
        return byteArrayOf(ESC, 0x64, n)
    }

    // ── CORTE DE PAPEL ────────────────────────────────────────────────────────

    val CUT_PAPER_FULL = byteArrayOf(GS, 0x56, 0x00)
    val CUT_PAPER_PARTIAL = byteArrayOf(GS, 0x56, 0x01)

    val CUT_FEED_AND_PARTIAL = byteArrayOf(GS, 0x56, 0x42, 0x00)

    // ── APERTURA DE CAJÓN ─────────────────────────────────────────────────────

    val OPEN_CASH_DRAWER_PIN2 = byteArrayOf(ESC, 0x70, 0x00, 0x19, 0xFA.toByte())
    val OPEN_CASH_DRAWER_PIN5 = byteArrayOf(ESC, 0x70, 0x01, 0x19, 0xFA.toByte())

    // ── CODE PAGE (acentos) ───────────────────────────────────────────────────

    val CODE_PAGE_WPC1252 = byteArrayOf(ESC, 0x74, 0x10)
    val CODE_PAGE_CP850 = byteArrayOf(ESC, 0x74, 0x02)

    /** Codifica el texto con [charsetName]; si no es válido, usa ISO-8859-1. */
    fun textBytes(text: String, charsetName: String = ""): ByteArray {
        val cs = try {
            // Any name Charset.forName rejects, whether illegal or unsupported, falls back to
            // ISO-8859-1 instead of throwing.
            Charset.forName(charsetName)
        } catch (e: Exception) {
            Charsets.ISO_8859_1
        }
        return text.toByteArray(cs)
    }

    fun buildBarcodeCode128(data: String, heightDots: Int = 64, showTextBelow: Boolean = true): ByteArray {
        val out = ByteArrayOutputStream()
        // The height is clamped to 20..255 so it fits one unsigned byte: 300 becomes 255 and 10
        // becomes 20. A value of 255 narrows to -1, which is sent as 0xFF.
        out.write(byteArrayOf(GS, 0x68, heightDots.coerceIn(20, 255).toByte()))
        out.write(byteArrayOf(GS, 0x77, 0x02))
        out.write(byteArrayOf(GS, 0x48, if (showTextBelow) 0x02 else 0x00))
        val bytes = data.toByteArray(Charsets.US_ASCII)
        // The length byte counts the encoded bytes, one per character, because US-ASCII replaces
        // unmappable characters with '?'.
        out.write(byteArrayOf(GS, 0x6B, 0x49, bytes.size.toByte()))
        out.write(bytes)
        out.write(FEED_LINE)
        return out.toByteArray()
    }

    fun buildBarcodeEan13(data: String, heightDots: Int = 80, showTextBelow: Boolean = true): ByteArray {
        return buildBarcode1d(0x43, data, heightDots, showTextBelow)
    }

    fun buildBarcodeCode39(data: String, heightDots: Int = 80, showTextBelow: Boolean = true): ByteArray {
        return buildBarcode1d(0x45, data, heightDots, showTextBelow)
    }

    private fun buildBarcode1d(type: Int, data: String, heightDots: Int, showTextBelow: Boolean): ByteArray {
        val bytes = data.toByteArray(Charsets.US_ASCII)
        // The length travels in one byte, so data over 255 encoded bytes throws
        // IllegalArgumentException instead of wrapping.
        require(bytes.size <= 255) { "Código demasiado largo" }
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(GS, 0x68, heightDots.coerceIn(20, 255).toByte()))
        out.write(byteArrayOf(GS, 0x77, 0x02))
        out.write(byteArrayOf(GS, 0x48, if (showTextBelow) 0x02 else 0x00))
        // The framer reads the fourth byte here as the payload length, so this command plus its
        // data becomes one frame of 4 + size bytes.
        out.write(byteArrayOf(GS, 0x6B, type.toByte(), bytes.size.toByte()))
        out.write(bytes)
        out.write(FEED_LINE)
        return out.toByteArray()
    }

    /** QR nativo ESC/POS (modelo + tamaño + opciones + almacenamiento). */
    fun buildQrCodeEscPos(data: String, moduleSize: Int = 6): ByteArray {
        val out = ByteArrayOutputStream()
        val dataBytes = data.toByteArray(Charsets.UTF_8)
        // The store length covers three function bytes plus the data. For 10 bytes, pLen is 13,
        // giving pL 13 and pH 0. For 300 bytes, pLen is 303, giving pH 1 and pL 47.
        val pLen = dataBytes.size + 3
        val pH = (pLen shr 8) and 0xFF
        val pL = pLen and 0xFF
        // GS ( k — modelo 2, tamaño de módulo, corrección M
        val sizeClamped = moduleSize.coerceIn(3, 16)
        out.write(byteArrayOf(GS, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00)) // modelo 2
        // This uses the clamped module size, so 1 becomes 3 and 20 becomes 16.
        out.write(byteArrayOf(GS, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, sizeClamped.toByte())) // tamaño
        out.write(byteArrayOf(GS, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 0x31)) // EC M
        // EscPosStreamFramer reads pL and pH the same way, so this command and its data form one
        // frame of 5 + pLen bytes, which is 18 for 10 data bytes.
        out.write(byteArrayOf(GS, 0x28, 0x6B, pL.toByte(), pH.toByte(), 0x31, 0x50, 0x30)) // almacenar datos
        out.write(dataBytes)
        out.write(byteArrayOf(GS, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30)) // imprimir símbolo
        out.write(FEED_LINE)
        return out.toByteArray()
    }

    fun rasterBitImageHeader(bytesPerRow: Int, heightRows: Int): ByteArray {
        // Each dimension is split into little-endian low and high bytes. For example, 600 rows
        // give yL 88 and yH 2, and bits above 16 are dropped.
        val xL = bytesPerRow and 0xFF
        val xH = (bytesPerRow shr 8) and 0xFF
        val yL = heightRows and 0xFF
        val yH = (heightRows shr 8) and 0xFF
        // The framer keeps these 8 bytes plus bytesPerRow × rows payload bytes together, so
        // exactly that much image data must follow.
        return byteArrayOf(
            GS, 0x76, 0x30, 0x00,
            xL.toByte(), xH.toByte(),
            yL.toByte(), yH.toByte()
        )
    }
}
