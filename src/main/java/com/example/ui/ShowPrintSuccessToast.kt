/*
 * Shows a short toast confirming that the print finished successfully.
 */
package com.example.ui

fun showPrintSuccessToast(appContext: android.content.Context) {
    android.widget.Toast.makeText(
        appContext,
        "✅ Impresión completada exitosamente",
        android.widget.Toast.LENGTH_SHORT
    ).show()
}
