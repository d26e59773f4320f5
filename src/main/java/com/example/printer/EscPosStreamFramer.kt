package com.example.printer

import java.util.ArrayList

/**
 * Parte la salida ESC/POS por marcadores conocidos (raster GS v 0, QR nativo, código de barras)
 * para que nada se parta en mitad de un bloque binario.
 */
object EscPosStreamFramer {

    /**
     * Divide en marcos: cada raster GS v 0 entero (cabecera 8 B + payload), cada QR (GS ( k),
     * cada código de barras GS k con su longitud, y resto de bytes troceado a [maxPlainChunkSize].
     */
    fun frame(bytes: ByteArray, maxPlainChunkSize: Int = 512): List<ByteArray> {
        require(maxPlainChunkSize > 0) { "maxPlainChunkSize must be positive" }
        if (bytes.isEmpty()) return emptyList()
        val out = ArrayList<ByteArray>()
        var plainEnd = 0
        var i = 0
        while (i < bytes.size) {
            val commandEnd = variableCommandEnd(bytes, i)
            if (commandEnd != null) {
                flushPlain(out, bytes, plainEnd, i, maxPlainChunkSize)
                out.add(bytes.copyOfRange(i, commandEnd))
                plainEnd = commandEnd
                i = commandEnd
                continue
            }
            // No queda sitio para una cabecera raster: el resto va como texto plano
            if (i + 8 > bytes.size) break
            if (bytes[i] == EscPosCommands.GS &&
                bytes[i + 1] == 0x76.toByte() &&
                bytes[i + 2] == 0x30.toByte() &&
                (bytes[i + 3].toInt() and 0xFC) == 0
            ) {
                val bytesPerRow = (bytes[i + 4].toInt() and 0xFF) or
                    ((bytes[i + 5].toInt() and 0xFF) shl 8)
                val rows = (bytes[i + 6].toInt() and 0xFF) or
                    ((bytes[i + 7].toInt() and 0xFF) shl 8)
                val payload = bytesPerRow.toLong() * rows.toLong()
                val end = i + 8L + payload
                if (bytesPerRow > 0 && rows > 0 && end <= bytes.size) {
                    flushPlain(out, bytes, plainEnd, i, maxPlainChunkSize)
                    out.add(bytes.copyOfRange(i, end.toInt()))
                    plainEnd = end.toInt()
                    i = end.toInt()
                    continue
                }
            }
            i++
        }
        flushPlain(out, bytes, plainEnd, bytes.size, maxPlainChunkSize)
        return out
    }

    private fun flushPlain(
        out: MutableList<ByteArray>,
        bytes: ByteArray,
        from: Int,
        until: Int,
        maxPlainChunkSize: Int
    ) {
        var off = from
        while (off < until) {
            val end = minOf(off + maxPlainChunkSize, until)
            out.add(bytes.copyOfRange(off, end))
            off = end
        }
    }

    /**
     * Fin exclusivo del comando variable en [offset], o null si no hay marcador conocido.
     */
    private fun variableCommandEnd(bytes: ByteArray, offset: Int): Int? {
        if (offset + 3 >= bytes.size || bytes[offset] != EscPosCommands.GS) return null
        return when (bytes[offset + 1].toInt() and 0xFF) {
            0x6B -> {
                val end = offset + 4 + (bytes[offset + 3].toInt() and 0xFF)
                if (end <= bytes.size) end else null
            }
            0x28 -> {
                if (offset + 4 >= bytes.size) return null
                val pL = (bytes[offset + 3].toInt() and 0xFF) +
                    ((bytes[offset + 4].toInt() and 0xFF) shl 8)
                val end = offset + 5 + pL
                if (end <= bytes.size) end else null
            }
            else -> null
        }
    }

    fun isRasterFrame(frame: ByteArray): Boolean {
        return frame.size >= 8 &&
            frame[0] == EscPosCommands.GS &&
            frame[1] == 0x76.toByte() &&
            frame[2] == 0x30.toByte()
    }
}
