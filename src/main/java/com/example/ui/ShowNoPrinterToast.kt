/*
 * Shows a long toast saying no printer is set up and pointing the user to the app to pair one.
 */
package com.example.ui

fun showNoPrinterToast(appContext: android.content.Context) {
    android.widget.Toast.makeText(
        appContext,
        "⚠️ No hay impresora configurada. Abre Acme Printer para vincular tu impresora.",
        android.widget.Toast.LENGTH_LONG
    ).show()
}
