/*
 * Classifies a print job's origin, from PDF files to raw commands.
 */
package com.example.model

enum class JobSourceType {
    PDF_FILE,
    IMAGE_FILE,
    TEST_TICKET,
    CUSTOM_TEXT,
    BARCODE_QR,
    RAW_COMMANDS
}
