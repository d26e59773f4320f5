/*
 * Sends a byte payload to a Bluetooth printer. It first reuses an open connection to that address,
 * then reconnects and resends up to three times with short pauses, and rethrows the last failure
 * if all attempts fail.
 */
package com.example.service

import android.util.Log
import com.example.bluetooth.BluetoothPrintManager
import kotlinx.coroutines.delay

internal class BluetoothSendRetry(
    private val address: String,
    private val service: RawBTPrintService,
    private val data: ByteArray,
) {
    suspend operator fun invoke() {
        // Normalised so that differently spaced or lower-case forms of one address match the same
        // printer in the connection check and connect calls.
        val targetMac = address.trim().uppercase()
        val manager = BluetoothPrintManager.getInstance(service.applicationContext)

        // 1. Si ya estamos conectados con este printer, intentar imprimir directamente
        if (manager.isPrinterConnected(targetMac)) {
            val sentResult = manager.sendData(data)
            if (sentResult.isSuccess) {
                Log.d("RawBTPrintService", "Datos impresos exitosamente en conexión activa")
                return
            }
            Log.w("RawBTPrintService", "Transmisión en socket activo falló, reconectando limpiamente...")
        }

        // 2. Reconectar e imprimir con reintentos
        var lastError: Throwable? = null
        // Each round reconnects before sending, so a failed send is never retried on the same
        // socket, and lastError keeps only the newest failure.
        for (attempt in 1..3) {
            val connectRes = manager.connectByAddress(targetMac, "Impresora Térmica")
            if (connectRes.isSuccess) {
                delay(80)
                val sendRes = manager.sendData(data)
                if (sendRes.isSuccess) {
                    Log.d("RawBTPrintService", "Impresión exitosa en intento $attempt")
                    return
                } else {
                    lastError = sendRes.exceptionOrNull()
                    delay(200)
                }
            } else {
                lastError = connectRes.exceptionOrNull()
                delay(250)
            }
        }
        // If every round failed with a Result carrying no exception, a generic
        // IllegalStateException is thrown instead.
        throw lastError ?: IllegalStateException("No se pudo imprimir en $targetMac tras reintentos")
    }
}
