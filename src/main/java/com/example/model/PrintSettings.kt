/*
 * Groups paper, finishing, dithering, darkness and chunking options; defaults leave darkness
 * unchanged at 1.0 and use 512-sized chunks 35 ms apart.
 */
package com.example.model

data class PrintSettings(
    val defaultPaperWidth: PaperWidth = PaperWidth.MM_58,
    val feedLinesAfterPrint: Int = 3,
    val autoCutPaper: Boolean = true,
    val openCashDrawer: Boolean = false,
    val ditherAlgorithm: DitherAlgorithm = DitherAlgorithm.FLOYD_STEINBERG,
    val darknessMultiplier: Float = 1.0f,
    val chunkSize: Int = 512,
    val chunkDelayMs: Long = 35L
)
