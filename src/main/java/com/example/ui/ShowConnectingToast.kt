/*
 * Shows a short toast saying a connection to the named target has started.
 */
package com.example.ui

fun showConnectingToast(appContext: android.content.Context, targetName: String) {
    android.widget.Toast.makeText(
        appContext,
        "🖨️ Conectando a $targetName...",
        android.widget.Toast.LENGTH_SHORT
    ).show()
}
