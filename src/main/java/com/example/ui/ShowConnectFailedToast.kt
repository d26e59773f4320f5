/*
 * Shows a long toast saying the named printer couldn't be reached and asking that it be switched
 * on.
 */
package com.example.ui

fun showConnectFailedToast(appContext: android.content.Context, targetName: String) {
    android.widget.Toast.makeText(
        appContext,
        "❌ No se pudo conectar a la impresora ($targetName). Asegúrate de que esté encendida.",
        android.widget.Toast.LENGTH_LONG
    ).show()
}
