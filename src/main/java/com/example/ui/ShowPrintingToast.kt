/*
 * Shows a short toast while printing directly, naming the printer and the label of the active
 * paper width.
 */
package com.example.ui

import com.example.model.PaperWidth

fun showPrintingToast(appContext: android.content.Context, printerName: String, activePaperWidth: PaperWidth) {
    android.widget.Toast.makeText(
        appContext,
        "🖨️ Imprimiendo directamente en $printerName (${activePaperWidth.label})...",
        android.widget.Toast.LENGTH_SHORT
    ).show()
}
