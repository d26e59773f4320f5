package com.example

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.bluetooth.BluetoothPrintManager
import com.example.data.AppDatabase
import com.example.stubs.ThermalPrinters
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.robolectric.Shadows.shadowOf

/** Shared test set-up: a clean app, Bluetooth on with its permissions, and no printers. */
object TestEnv {

    /** Call in @Before, before the activity starts. */
    fun resetApp() {
        ThermalPrinters.reset()
        // The app's singletons outlive a Robolectric test; drop them so each test starts fresh.
        clearSingleton(BluetoothPrintManager::class.java) {
            it.cleanup()
            // Its reconnect loop and watchdog would otherwise keep running into later tests.
            BluetoothPrintManager::class.java.getDeclaredField("scope")
                .apply { isAccessible = true }.get(it).let { scope -> (scope as CoroutineScope).cancel() }
        }
        clearSingleton(AppDatabase::class.java) { it.close() }
        // The view-model factory keeps the first test's Application, whose files (preferences,
        // database) view models would then use; drop it so they get this test's.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.POST_NOTIFICATIONS
        )
    }

    private fun <T> clearSingleton(owner: Class<T>, close: (T) -> Unit) {
        val field = owner.getDeclaredField("INSTANCE").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        (field.get(null) as T?)?.let(close)
        field.set(null, null)
    }

    /** Writes a PDF of small pages (200x100 pt), each with black text and a black bar on white. */
    fun pdf(pages: Int, file: File) {
        PDDocument().use { doc ->
            val font = PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD)
            repeat(pages) { i ->
                val page = PDPage(PDRectangle(200f, 100f))
                doc.addPage(page)
                PDPageContentStream(doc, page).use { content ->
                    content.addRect(10f, 10f, 180f, 20f)
                    content.fill()
                    content.beginText()
                    content.setFont(font, 24f)
                    content.newLineAtOffset(10f, 55f)
                    content.showText("Página ${i + 1}")
                    content.endText()
                }
            }
            doc.save(file)
        }
    }
}
