/*
 * Chooses whether symbols print as native ESC/POS commands or as a raster image.
 */
package com.example.model

enum class SymbolPrintMode(val label: String) {
    NATIVE_ESC_POS("ESC/POS nativo"),
    RASTER("Imagen raster")
}
