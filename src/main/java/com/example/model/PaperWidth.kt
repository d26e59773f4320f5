/*
 * Pairs each paper width with its dots per line and text columns.
 */
package com.example.model

enum class PaperWidth(val label: String, val dotWidth: Int, val charsPerLine: Int) {
    MM_58("58 mm (384 px)", 384, 32),
    MM_80_512("80 mm (512 dots)", 512, 42),
    MM_80("80 mm (576 dots)", 576, 48)
}
