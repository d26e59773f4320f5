/*
 * Shows a short toast telling the user printing finished successfully.
 */
package com.example.ui

import android.content.Context
import android.widget.Toast

/**
 * Call from a thread with a Looper, usually the main thread.
 */
fun showPrintCompleteToast(appContext: Context) {
    Toast.makeText(
        appContext,
        "✅ Impresión completada exitosamente",
        Toast.LENGTH_SHORT
    ).show()
}
