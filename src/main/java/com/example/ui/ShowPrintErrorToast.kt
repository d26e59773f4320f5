/*
 * Shows a long toast with the exception's localized message after printing fails.
 */
package com.example.ui

fun showPrintErrorToast(appContext: android.content.Context, e: Exception) {
    android.widget.Toast.makeText(
        appContext,
        "❌ Error al imprimir: ${e.localizedMessage}",
        android.widget.Toast.LENGTH_LONG
    ).show()
}
