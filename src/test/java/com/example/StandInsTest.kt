package com.example

import android.content.Context
import android.graphics.Color
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.bluetooth.BluetoothPrintManager
import com.example.model.BluetoothPrinterDevice
import com.example.printer.PdfPrintEngine
import com.example.stubs.ThermalPrinters
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** The stand-ins carry the app's own Bluetooth and PDF code. */
@RunWith(AndroidJUnit4::class)
class StandInsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun setUp() = TestEnv.resetApp()

    @Test
    fun managerPrintsOnPairedPrinterAndFailsOnSwitchedOffOne() = runBlocking {
        ThermalPrinters.pair("00:11:22:33:44:55", "MPT-II")
        ThermalPrinters.pair("00:11:22:33:44:66", "POS-58")
        ThermalPrinters.setPowered("00:11:22:33:44:66", false)
        val manager = BluetoothPrintManager.getInstance(context)

        assertTrue(manager.connect(BluetoothPrinterDevice("MPT-II", "00:11:22:33:44:55")).isSuccess)
        val bytes = byteArrayOf(0x1B, 0x40) + "Hola\n".toByteArray() + byteArrayOf(0x1D, 0x56, 0x00)
        assertTrue(manager.sendData(bytes).isSuccess)
        assertArrayEquals(bytes, ThermalPrinters.received("00:11:22:33:44:55"))

        val failed = manager.connect(BluetoothPrinterDevice("POS-58", "00:11:22:33:44:66"))
        assertTrue(failed.exceptionOrNull()!!.message!!.startsWith("No se pudo conectar con POS-58"))
    }

    @Test
    fun pdfEngineLoadsPagesAndThumbnails() = runBlocking {
        val file = File(context.cacheDir, "tres.pdf")
        TestEnv.pdf(3, file)
        val info = PdfPrintEngine.loadPdfInfo(context, Uri.fromFile(file)).getOrThrow()

        assertEquals(3, info.pageCount)
        assertEquals(3, info.pageThumbnails.size)
        val thumb = info.pageThumbnails[2]
        assertEquals(192, thumb.height) // 384 wide, 200x100 pt page
        assertEquals(Color.BLACK, thumb.getPixel(192, 154)) // the bar at 10..30 pt from the bottom
        assertEquals(Color.WHITE, thumb.getPixel(192, 5))
    }
}
