/*
 * Lists the dithering methods offered, each with a display title and a short Spanish description.
 */
package com.example.model

enum class DitherAlgorithm(val title: String, val description: String) {
    FLOYD_STEINBERG("Floyd-Steinberg", "Difusión de error suave, ideal para PDFs y fotos"),
    THRESHOLD("Umbral Directo", "Alto contraste para textos nítidos y líneas"),
    ATKINSON("Atkinson", "Estilo vintage nítido con excelente preservación de bordes")
}
