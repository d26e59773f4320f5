/*
 * Checks barcode and QR content per symbology and turns it into printer bytes in one of two ways.
 * Both native and raster first run validate, so they only encode normalized, checked text. native
 * hands that text to the matching EscPosCommands builder. raster draws the symbol with ZXing into
 * a black-and-white Bitmap and passes it to BitmapRasterizer as a GS v 0 image.
 */
package com.example.printer

import android.graphics.Bitmap
import com.example.model.BarcodeType
import com.example.model.DitherAlgorithm
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * Generación e impresión de códigos de barras / QR.
 * Comandos ESC/POS nativos o raster (GS v 0) como alternativa universal.
 */
object BarcodePrinter {
    /**
     * Character set accepted for CODE39, applied after uppercasing, so lowercase input is accepted
     * and printed in capitals.
     */
    private val code39 = Regex("^[0-9A-Z .\$/+%*-]+$")
    private val ascii = Regex("^[\\x20-\\x7E]+$")

    /**
     * Input is trimmed before every check, and the trimmed, normalized text is the success value.
     * runCatching turns every failed require into a failed Result carrying the Spanish message
     * instead of a thrown exception.
     */
    fun validate(type: BarcodeType, raw: String): Result<String> = runCatching {
        val value = raw.trim()
        require(value.isNotEmpty()) { "El contenido no puede estar vacío" }
        when (type) {
            BarcodeType.CODE39 -> {
                val upper = value.uppercase()
                require(upper.length <= 43) { "CODE39 admite máximo 43 caracteres" }
                require(code39.matches(upper)) { "CODE39 admite A-Z, 0-9, espacio y -.\$/+%*" }
                upper
            }
            BarcodeType.CODE128 -> {
                // The 80 limit counts characters, and the regex allows only codes 0x20 to 0x7E, so
                // tabs, newlines and accented letters are rejected.
                require(value.length <= 80) { "CODE128 admite máximo 80 caracteres en este servicio" }
                require(ascii.matches(value)) { "CODE128 solo admite ASCII imprimible" }
                value
            }
            BarcodeType.EAN13 -> {
                require(value.all { it.isDigit() }) { "EAN13 solo admite dígitos" }
                require(value.length == 12 || value.length == 13) { "EAN13 requiere 12 dígitos o 13 con verificador" }
                // A 13-digit value is checked against the digit computed from its first 12 and is
                // returned unchanged when it matches. A 12-digit value gets the computed digit
                // appended.
                val twelve = value.take(12)
                val check = ean13CheckDigit(twelve)
                if (value.length == 13) {
                    require(value.last().digitToInt() == check) { "Dígito verificador EAN13 inválido; se esperaba $check" }
                }
                twelve + check
            }
            BarcodeType.QR -> {
                // The limit counts UTF-8 bytes rather than characters, so a two-byte letter such
                // as ñ uses two of the 2000.
                require(value.toByteArray().size <= 2000) { "QR limitado a 2000 bytes UTF-8 para impresión térmica estable" }
                value
            }
        }
    }

    /** Genera bytes ESC/POS nativos. Lanza si el contenido no es válido para el tipo. */
    fun native(type: BarcodeType, raw: String, moduleSize: Int = 4): ByteArray {
        // getOrThrow rethrows the validation exception, so an invalid value throws here rather
        // than returning a Result.
        val value = validate(type, raw).getOrThrow()
        return when (type) {
            BarcodeType.CODE128 -> EscPosCommands.buildBarcodeCode128(value)
            BarcodeType.CODE39 -> EscPosCommands.buildBarcodeCode39(value)
            BarcodeType.EAN13 -> EscPosCommands.buildBarcodeEan13(value)
            // moduleSize only reaches the QR builder. The linear formats ignore it.
            BarcodeType.QR -> EscPosCommands.buildQrCodeEscPos(value, moduleSize)
        }
    }

    /** Genera comandos raster (GS v 0) desde el código de barras/QR — fallback universal. */
    fun raster(type: BarcodeType, raw: String, dotWidth: Int): ByteArray {
        // The width check runs outside runCatching, so an unlisted width throws
        // IllegalArgumentException before the content is validated.
        require(dotWidth == 512 || dotWidth == 576 || dotWidth == 384) {
            "Ancho no soportado: $dotWidth dots"
        }
        val value = validate(type, raw).getOrThrow()
        val format = when (type) {
            BarcodeType.CODE128 -> BarcodeFormat.CODE_128
            BarcodeType.CODE39 -> BarcodeFormat.CODE_39
            BarcodeType.EAN13 -> BarcodeFormat.EAN_13
            BarcodeType.QR -> BarcodeFormat.QR_CODE
        }
        // For QR at 576 dots, 576 - 48 = 528 is capped to 384 and also used as the height. At 384
        // dots it is 336. Linear codes get dotWidth - 32, for example 544 at 576, with a fixed
        // height of 120.
        val payloadWidth = if (type == BarcodeType.QR) (dotWidth - 48).coerceAtMost(384) else (dotWidth - 32)
        val height = if (type == BarcodeType.QR) payloadWidth else 120
        // The quiet zone is 2 modules for QR and 10 for linear codes. QR also gets error
        // correction level M.
        val hints = mutableMapOf<EncodeHintType, Any>(EncodeHintType.MARGIN to if (type == BarcodeType.QR) 2 else 10)
        if (type == BarcodeType.QR) hints[EncodeHintType.ERROR_CORRECTION] = ErrorCorrectionLevel.M
        val matrix = MultiFormatWriter().encode(value, format, payloadWidth, height, hints)
        val bitmap = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
        // The flat array is in row-major order, with x = index % width and y = index / width. This
        // matches the stride of matrix.width passed to setPixels.
        val pixels = IntArray(matrix.width * matrix.height) { index ->
            val x = index % matrix.width
            val y = index / matrix.width
            if (matrix[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
        }
        bitmap.setPixels(pixels, 0, matrix.width, 0, 0, matrix.width, matrix.height)
        // targetWidth is the matrix's own width, so the rasterizer does no scaling, unless the
        // encoder needed more than the requested width (a long linear code): then it is scaled
        // down to fit the paper. Thresholding keeps the pure black and white modules exact.
        // Bottom trimming is off so the quiet zone below the symbol is kept.
        return BitmapRasterizer.rasterizeBitmapToEscPos(
            source = bitmap,
            targetWidth = matrix.width.coerceAtMost(payloadWidth),
            algorithm = DitherAlgorithm.THRESHOLD,
            sliceHeight = 8,
            autoTrimBottom = false,
        )
    }

    private fun ean13CheckDigit(twelveDigits: String): Int {
        val sum = twelveDigits.indices.sumOf { index ->
            twelveDigits[index].digitToInt() * if (index % 2 == 0) 1 else 3
        }
        // Digits at even indexes weigh 1 and odd ones weigh 3. For 400638133393 the sum is 89, and
        // (10 - 9) % 10 = 1. The outer % 10 gives 0 instead of 10 when the sum is a multiple of
        // 10.
        return (10 - sum % 10) % 10
    }
}
