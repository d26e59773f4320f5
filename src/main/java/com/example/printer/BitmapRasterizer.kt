/*
 * Turns Android Bitmaps into monochrome dot data for thermal printers. It can produce either a
 * black-and-white preview Bitmap or ESC/POS GS v 0 raster bytes. Both paths scale the image to the
 * printer width while keeping the aspect ratio. Both then call convertToBinaryMatrix, which
 * computes grayscale with a darkness factor and applies the chosen dithering to yield a
 * true-means-black grid. The raster path can first crop blank rows at the bottom. It then packs
 * the grid eight dots per byte in slices of sliceHeight rows, each slice preceded by a header from
 * EscPosCommands.
 */
package com.example.printer

import android.graphics.Bitmap
import com.example.model.DitherAlgorithm
import java.io.ByteArrayOutputStream

/**
 * Utilidades para rasterizar imágenes a comandos de impresora térmica ESC/POS (GS v 0).
 */
object BitmapRasterizer {

    /**
     * Crea un Bitmap monocromático de previsualización a partir de la imagen de origen,
     * con los puntos impresos en negro sobre fondo blanco, como se verían en el papel térmico.
     *
     * @param source Imagen original.
     * @param targetWidth Ancho físico en dots de la impresora (ej. 384, 576, 512).
     * @param algorithm Algoritmo de dithering seleccionado.
     * @param darknessMultiplier Multiplicador de oscuridad (1.0 = normal, >1.0 oscurece).
     * @return Bitmap en blanco y negro.
     */
    fun createMonochromePreviewBitmap(
        source: Bitmap,
        targetWidth: Int,
        algorithm: DitherAlgorithm,
        darknessMultiplier: Float = 1f,
    ): Bitmap {
        // No bottom trimming happens here, unlike the rasterizeBitmapToEscPos default. For images
        // with a blank bottom, the preview can be taller than what is printed.
        val scaled = scaleBitmapToWidth(source, targetWidth)
        val width = scaled.width
        val height = scaled.height

        // Matriz monocromática donde true = negro (punto impreso)
        val bits = convertToBinaryMatrix(scaled, algorithm, darknessMultiplier)

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val pixels = IntArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                // Negro puro (#FF000000) si es punto impreso, blanco puro (#FFFFFFFF) si no
                pixels[y * width + x] = if (bits[y][x]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
            }
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        return bitmap
    }

    /**
     * Analiza el bitmap desde la parte inferior y elimina el espacio en blanco del bottom,
     * dejando solo un pequeño margen inferior (altura mínima de 32 filas).
     */
    fun trimBottomWhiteSpace(source: Bitmap, threshold: Int = 245): Bitmap {
        val width = source.width
        val height = source.height
        // If no row has content, the loop ends through the y == 0 branch with bottomRow at 0.
        var bottomRow = height - 1

        // Buscar la última fila que tenga al menos un píxel con contenido
        val rowPixels = IntArray(width)
        for (y in height - 1 downTo 0) {
            source.getPixels(rowPixels, 0, width, 0, y, width, 1)
            var hasContent = false
            for (x in 0 until width) {
                val pixel = rowPixels[x]
                val alpha = (pixel shr 24) and 0xFF
                val r = (pixel shr 16) and 0xFF
                val g = (pixel shr 8) and 0xFF
                val b = pixel and 0xFF

                // Si el pixel es visible (alfa > 30) y algún canal es menor al umbral
                if (alpha > 30 && (r < threshold || g < threshold || b < threshold)) {
                    hasContent = true
                    break
                }
            }
            if (hasContent) {
                bottomRow = y
                break
            }
            if (y == 0) {
                bottomRow = 0
            }
        }

        // Dejar un margen inferior de 16 líneas térmicas
        val margin = 16
        // bottomRow is an index, so a last content row at 400 in a 1000-row image gives a height
        // of 416. An all-blank image gives 16, which is raised to 32. If the height is under 32,
        // the result is not below the original height, so the source is returned uncropped.
        val finalHeight = (bottomRow + margin).coerceAtMost(height).coerceAtLeast(32)
        return if (finalHeight < height) {
            Bitmap.createBitmap(source, 0, 0, width, finalHeight)
        } else {
            source
        }
    }

    /**
     * Convierte un [source] bitmap a formato raster ESC/POS (GS v 0) con el [targetWidth] en píxeles (dots)
     * indicado (generalmente 384, 512 o 576).
     *
     * @param source Bitmap original.
     * @param targetWidth Ancho de salida en dots.
     * @param algorithm Algoritmo de dithering.
     * @param darknessMultiplier Multiplicador de oscuridad (0.5 a 2.0).
     * @param sliceHeight Altura por strip en dots.
     * @param autoTrimBottom Recortar automáticamente el espacio en blanco inferior (default true).
     */
    fun rasterizeBitmapToEscPos(
        source: Bitmap,
        targetWidth: Int,
        algorithm: DitherAlgorithm = DitherAlgorithm.FLOYD_STEINBERG,
        darknessMultiplier: Float = 1f,
        sliceHeight: Int = 8,
        autoTrimBottom: Boolean = true,
    ): ByteArray {
        // Trimming happens before scaling, so the 16-row margin and 32-row minimum are in source
        // pixels, not printer dots.
        val inputBmp = if (autoTrimBottom) trimBottomWhiteSpace(source) else source
        val scaled = scaleBitmapToWidth(inputBmp, targetWidth)
        val width = scaled.width
        val height = scaled.height
        // The slice height is kept to 1 to 255 rows. A height of 20 with slices of 8 is sent as
        // three blocks of 8, 8 and 4 rows.
        val hChunk = sliceHeight.coerceIn(1, 255)
        // Row width in bytes is rounded up. A width of 380 gives 48 bytes, and the last 4 bits of
        // each row stay 0, which prints white.
        val widthBytes = (width + 7) / 8

        // Paso 1: Convertir el bitmap original a una matriz binaria monocromática (true = punto negro)
        val bits = convertToBinaryMatrix(scaled, algorithm, darknessMultiplier)

        // Paso 2: Empaquetar la matriz en formato raster ESC/POS (GS v 0)
        val out = ByteArrayOutputStream()

        var y0 = 0
        while (y0 < height) {
            val chunkHeight = minOf(hChunk, height - y0)

            out.write(EscPosCommands.rasterBitImageHeader(widthBytes, chunkHeight))
            // Each slice's data is exactly widthBytes * chunkHeight bytes, row by row, right after
            // its header.
            val data = ByteArray(widthBytes * chunkHeight)
            var idx = 0
            for (y in y0 until y0 + chunkHeight) {
                for (xb in 0 until widthBytes) {
                    var byteVal = 0
                    for (bit in 0 until 8) {
                        val x = xb * 8 + bit
                        if (x < width && bits[y][x]) {
                            // The leftmost dot of each group of eight goes in the most significant
                            // bit, so x = 0 sets 0x80 and x = 7 sets 0x01.
                            byteVal = byteVal or (1 shl (7 - bit))
                        }
                    }
                    data[idx++] = byteVal.toByte()
                }
            }
            out.write(data)
            y0 += chunkHeight
        }
        return out.toByteArray()
    }

    private fun scaleBitmapToWidth(source: Bitmap, targetWidth: Int): Bitmap {
        // If the width already matches, the same instance is returned and no new Bitmap is
        // created.
        if (source.width == targetWidth) return source
        val aspectRatio = source.height.toFloat() / source.width.toFloat()
        // The height keeps the aspect ratio, truncated, with a minimum of 1. A 1000x500 image
        // scaled to 576 becomes 576x288. Bilinear filtering is on.
        val targetHeight = (targetWidth * aspectRatio).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(source, targetWidth, targetHeight, true)
    }

    private fun convertToBinaryMatrix(
        bitmap: Bitmap,
        algorithm: DitherAlgorithm,
        darknessMultiplier: Float,
    ): Array<BooleanArray> {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)

        // Convertir a escala de grises con multiplicador de oscuridad
        val multiplier = darknessMultiplier.coerceIn(0.5f, 2.0f)
        val gray = Array(height) { FloatArray(width) }
        for (y in 0 until height) {
            for (x in 0 until width) {
                val pixel = pixels[y * width + x]
                val r = (pixel shr 16) and 0xFF
                val g = (pixel shr 8) and 0xFF
                val b = pixel and 0xFF
                val alpha = (pixel shr 24) and 0xFF

                // Si es transparente (alpha < 128) se asume fondo blanco (255.0F)
                if (alpha < 128) {
                    // Pixels with alpha below 128 become white whatever their color, so
                    // transparent backgrounds print no dots.
                    gray[y][x] = 255.0F
                } else {
                    // Rec. 601 luminance is divided by a multiplier clamped to 0.5 to 2.0. With
                    // 2.0, a luminance of 200 becomes 100 and falls below the 128 cutoff, printing
                    // black.
                    val lum = (0.299F * r + 0.587F * g + 0.114F * b) / multiplier
                    gray[y][x] = lum.coerceIn(0.0F, 255.0F)
                }
            }
        }

        val bits = Array(height) { BooleanArray(width) } // true = negro (imprime punto)
        when (algorithm) {
            DitherAlgorithm.THRESHOLD -> {
                for (y in 0 until height) {
                    for (x in 0 until width) {
                        // A plain cutoff with no error diffusion. Values below 128 print and 128
                        // or above stay white.
                        bits[y][x] = gray[y][x] < 128.0F
                    }
                }
            }
            DitherAlgorithm.FLOYD_STEINBERG -> {
                for (y in 0 until height) {
                    for (x in 0 until width) {
                        // The grid is read in raster order, and the values being read already
                        // include error pushed forward from earlier pixels. They are not clamped,
                        // so they can leave the 0 to 255 range.
                        val oldVal = gray[y][x]
                        val newVal = if (oldVal < 128.0F) 0.0F else 255.0F
                        bits[y][x] = newVal == 0.0F
                        val quantError = oldVal - newVal

                        // The error is spread 7/16 to the right, 3/16 below-left, 5/16 below and
                        // 1/16 below-right. A gray of 100 becomes black with error 100, and the
                        // pixel to the right gains 43.75. At the edges, the shares that would land
                        // outside the image are dropped.
                        if (x + 1 < width) gray[y][x + 1] += quantError * (7.0F / 16.0F)
                        if (y + 1 < height) {
                            if (x - 1 >= 0) gray[y + 1][x - 1] += quantError * (3.0F / 16.0F)
                            gray[y + 1][x] += quantError * (5.0F / 16.0F)
                            if (x + 1 < width) gray[y + 1][x + 1] += quantError * (1.0F / 16.0F)
                        }
                    }
                }
            }
            DitherAlgorithm.ATKINSON -> {
                for (y in 0 until height) {
                    for (x in 0 until width) {
                        val oldVal = gray[y][x]
                        val newVal = if (oldVal < 128.0F) 0.0F else 255.0F
                        bits[y][x] = newVal == 0.0F
                        // Each of six neighbors gets 1/8 of the error, so 2/8 is never passed on
                        // and contrast stays higher than with Floyd-Steinberg. A gray of 200
                        // becomes white with error -55, and each neighbor loses 6.875.
                        val quantError = (oldVal - newVal) / 8.0F

                        if (x + 1 < width) gray[y][x + 1] += quantError
                        if (x + 2 < width) gray[y][x + 2] += quantError
                        if (y + 1 < height) {
                            if (x - 1 >= 0) gray[y + 1][x - 1] += quantError
                            gray[y + 1][x] += quantError
                            if (x + 1 < width) gray[y + 1][x + 1] += quantError
                        }
                        // The pixel two rows down gets a share only while that row exists.
                        if (y + 2 < height) gray[y + 2][x] += quantError
                    }
                }
            }
        }
        return bits
    }
}
