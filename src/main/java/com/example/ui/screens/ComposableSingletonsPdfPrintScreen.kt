/*
 * Holds reusable Compose content for the buttons and icons of a PDF print screen. Each piece is a
 * lambda kept in one object, so it is built once and shared by every caller.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsPdfPrintScreen {
    /**
     * The RowScope receiver means this can only run inside a Row-scoped slot, such as a button's
     * content.
     */
    internal val selectPdfButtonContent: @Composable() (RowScope.() -> Unit) = @Composable {
        // The positional null is the content description, so screen readers skip the icon and read
        // the text beside it.
        Icon(
            imageVector = Icons.Default.Description,
            null
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = "Seleccionar Archivo PDF")
    }

    /**
     * Has no receiver, so it fits any slot. It carries its own description because no text label
     * accompanies it.
     */
    internal val removeFileIcon: @Composable() (() -> Unit) = @Composable {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Quitar archivo"
        )
    }

    /**
     * A text-only label that needs a Row-scoped slot.
     */
    internal val allPagesButtonContent: @Composable() (RowScope.() -> Unit) = @Composable {
        Text(
            text = "Todas",
        )
    }

    /**
     * Decorative at 14dp with no description, so screen readers skip it.
     */
    internal val checkIcon: @Composable() (() -> Unit) = @Composable {
        Icon(
            imageVector = Icons.Default.Check,
            contentDescription = null,
            modifier = Modifier.size(14.dp)
        )
    }

}
