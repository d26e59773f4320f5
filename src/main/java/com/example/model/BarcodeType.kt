/*
 * Lists barcode symbologies; each label repeats its constant's name exactly.
 */
package com.example.model

enum class BarcodeType(val label: String) {
    CODE128("CODE128"),
    EAN13("EAN13"),
    CODE39("CODE39"),
    QR("QR")
}
