/*
 * Holds one Bluetooth printer's pairing, connection, paper and default flags.
 */
package com.example.model

data class BluetoothPrinterDevice(
    val name: String,
    val address: String,
    val isBonded: Boolean = false,
    val isConnected: Boolean = false,
    val rssi: Short? = null, // Signal strength
    val paperWidth: PaperWidth = PaperWidth.MM_58,
    val isDefault: Boolean = false,
    val alias: String? = null
) {
    /**
     * Uses a non-blank alias, else a non-blank name, else an address-based label.
     */
    val displayName: String
        get() = alias?.takeIf { it.isNotBlank() }
            ?: name.takeIf { it.isNotBlank() }
            ?: "Impresora Bluetooth ($address)"
}
