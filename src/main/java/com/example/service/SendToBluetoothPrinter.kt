/*
 * Delivers bytes to a Bluetooth printer through the shared BluetoothPrintManager. It first tries
 * the open connection, then makes up to three connect-and-send attempts, and throws if all fail;
 * it suspends between retries.
 */
package com.example.service

import android.util.Log
import com.example.bluetooth.BluetoothPrintManager
import kotlinx.coroutines.delay

/**
 * Sends data to the Bluetooth printer, reconnecting and retrying up to three times if needed.
 */
internal suspend fun RawBTPrintService.sendToBluetoothPrinter(address: String, data: ByteArray) {
    // Trimming and upper-casing gives one form per address, e.g. " ab:cd " becomes "AB:CD".
    val normalizedAddress = address.trim().uppercase()
    val manager = BluetoothPrintManager.getInstance(applicationContext)

    // PASO 1: Intento rápido de enviar datos si ya estamos conectados
    if (manager.isPrinterConnected(normalizedAddress)) {
        val sendResult = manager.sendData(data)
        if (sendResult.isSuccess) {
            Log.d("RawBTPrintService", "Datos impresos exitosamente en conexión activa")
            return
        }
        // A failed send on the open connection is not thrown; it falls through to the reconnect
        // loop.
        Log.w("RawBTPrintService", "Transmisión en socket activo falló, reconectando limpiamente...")
    }

    // PASO 2: Reconexión con reintentos
    var lastError: Throwable? = null
    for (attempt in 1..3) {
        val connectResult = manager.connectByAddress(normalizedAddress, "Impresora Térmica")
        if (connectResult.isSuccess) {
            delay(80) // Establecer socket
            val sendResult = manager.sendData(data)
            if (sendResult.isSuccess) {
                Log.d("RawBTPrintService", "Impresión exitosa en intento $attempt")
                return
            }
            // Each failed attempt overwrites lastError, so only the last failure's cause is
            // rethrown.
            lastError = sendResult.exceptionOrNull()
            delay(200)
        } else {
            lastError = connectResult.exceptionOrNull()
            delay(250)
        }
    }

    // Reached only after three failures; the fallback is used when no failed Result carried an
    // exception.
    throw lastError ?: IllegalStateException("No se pudo imprimir en $normalizedAddress tras reintentos")
}
