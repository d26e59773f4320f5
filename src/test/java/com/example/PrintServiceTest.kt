/*
 * Drives the app's print service the way the Android print framework does, through the
 * PrintSpooler stub. discover() returns the printers offered, validate() the info for one printer
 * id, and queue() sends a PDF to a printer id and returns the job's final state. Each test starts
 * from a reset app with one printer paired in the stub and a two-page PDF in the cache. Results
 * are checked in the bytes the printer stub received, the media-store stub, the saved history and
 * notifications. The targets covered are a paired Bluetooth printer, an emulator that sends
 * nothing, and saving the pages to the gallery as one PNG.
 */
package com.example

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import android.print.PrintAttributes
import android.print.PrintJobInfo
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.AppDatabase
import com.example.data.PrintSettingsManager
import com.example.data.PrinterRepository
import com.example.model.JobStatus
import com.example.model.PaperWidth
import com.example.model.PrintJob
import com.example.printer.EscPosCommands
import com.example.service.RawBTPrintService
import com.example.stubs.MediaStoreProvider
import com.example.stubs.PrintSpooler
import com.example.stubs.ThermalPrinters
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The print service driven the way the print framework drives it, through the spooler stand-in. */
@RunWith(AndroidJUnit4::class)
class PrintServiceTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val mac = "00:11:22:33:44:55"
    /**
     * MediaSize takes thousandths of an inch: 2835 by 31500 is 72 mm wide and about 800 mm long.
     */
    private val roll80 = PrintAttributes.MediaSize("ROLL_80MM", "80 mm", 2835, 31500)
    private lateinit var spooler: PrintSpooler
    private lateinit var pdf: File

    @Before
    fun setUp() {
        TestEnv.resetApp()
        ThermalPrinters.pair(mac, "POS-80")
        pdf = File(context.cacheDir, "job.pdf").also { TestEnv.pdf(2, it) }
        // Robolectric creates the service and hands it to the spooler stub, which calls it as the
        // framework would.
        spooler = PrintSpooler(Robolectric.setupService(RawBTPrintService::class.java))
    }

    /**
     * A new repository over the app database; first() takes a snapshot of the job list.
     */
    private fun history(): List<PrintJob> =
        runBlocking { PrinterRepository(AppDatabase.getDatabase(context)).recentJobs.first() }

    @Test
    fun offersEmulatorGalleryAndPairedPrintersWithRollsFollowingPaperWidth() {
        // The 58 mm saved in settings must become the default media size of every printer offered.
        PrintSettingsManager(context).setPaperWidth(PaperWidth.MM_58)
        val printers = spooler.discover()
        // The two built-in targets come before the paired printers, whose ids are bt: followed by
        // the address.
        assertEquals(listOf("virtual", "save_into_gallery", "bt:$mac"), printers.map { it.id.localId })
        assertEquals("POS-80 ($mac)", printers[2].name)
        // An address that is not paired still validates, with a generic name that holds the
        // address.
        val unknown = spooler.validate("bt:AA:BB:CC:DD:EE:FF")!!
        assertEquals("Impresora Térmica (AA:BB:CC:DD:EE:FF)", unknown.name)
        (printers + unknown).map { it.capabilities!! }.forEach { caps ->
            assertTrue(caps.mediaSizes.map { it.id }.containsAll(listOf("ROLL_58MM", "ROLL_80MM")))
            assertEquals("ROLL_58MM", caps.defaults.mediaSize!!.id)
            // A single resolution of 203 dpi; 576 dots at 203 dpi is about 72 mm.
            assertEquals(203, caps.resolutions.single().horizontalDpi)
        }
    }

    @Test
    fun printsBothPagesAsRasterOnBluetoothPrinter() {
        // queue returns once the job has reached a final state.
        assertEquals(PrintJobInfo.STATE_COMPLETED, spooler.queue(pdf, "bt:$mac", roll80))
        val bytes = ThermalPrinters.received(mac)
        // The stream opens with the init and code-page commands, five bytes in all.
        assertArrayEquals(EscPosCommands.INIT_PRINTER + EscPosCommands.CODE_PAGE_WPC1252, bytes.copyOf(5))
        // Walk the GS v 0 slices (72 bytes = 576 dots a row), counting them per page.
        val slicesPerPage = mutableListOf(0)
        // The walk starts after those five bytes.
        var i = 5
        while (i < bytes.size) {
            if (bytes[i] == 0x1D.toByte() && bytes[i + 1] == 0x76.toByte() && bytes[i + 2] == 0x30.toByte()) {
                // The width must be 72 bytes for the 80 mm roll; the bytes are read signed, which
                // gives the same sum for 72 and 0.
                assertEquals(72, bytes[i + 4] + 256 * bytes[i + 5])
                // Skips the header and the data, for example 8 + 72*24 = 1736 bytes for a 24-row
                // slice, and counts the slice for the current page.
                i += 8 + 72 * (bytes[i + 6] + 256 * bytes[i + 7])
                slicesPerPage[slicesPerPage.lastIndex]++
            } else if (bytes.copyOfRange(i, i + 3).contentEquals(EscPosCommands.feedLines(2))) {
                slicesPerPage.add(0)
                i += 3
            } else break
        }
        assertEquals(2, slicesPerPage.size)
        // Exactly two pages, each with at least one slice.
        assertTrue(slicesPerPage.all { it > 0 })
        // After the last page come feedLines(3) and then the cut command, with nothing after them.
        assertArrayEquals(EscPosCommands.feedLines(3) + EscPosCommands.CUT_FEED_AND_PARTIAL, bytes.copyOfRange(i, bytes.size))
        val job = history().single()
        assertEquals(JobStatus.SUCCESS, job.status)
        // The job logs the address as printer name and exactly the number of bytes received.
        assertEquals(listOf(mac, 2, bytes.size), listOf(job.printerName, job.pageCount, job.bytesSent))
    }

    @Test
    fun emulatorSendsNothingAndLogsByteCount() {
        assertEquals(PrintJobInfo.STATE_COMPLETED, spooler.queue(pdf, "virtual", roll80))
        // The emulator target completes without sending anything to the paired printer.
        assertEquals(0, ThermalPrinters.received(mac).size)
        val job = history().single()
        assertEquals(listOf("virtual (RawBT - Emulador)", JobStatus.SUCCESS, 2), listOf(job.printerName, job.status, job.pageCount))
        // It still logs the bytes it would have sent: more than 2 pages x 50 rows x 72 bytes =
        // 7200.
        assertTrue(job.bytesSent > 72 * 2 * 50)
    }

    @Test
    fun galleryStoresBothPagesStackedInOnePng() {
        // Installs the media-store stub, which records each inserted item and its file.
        val media = MediaStoreProvider.install()
        assertEquals(PrintJobInfo.STATE_COMPLETED, spooler.queue(pdf, "save_into_gallery", roll80))
        val item = media.items.single()
        // The display name is a fixed prefix, digits, then .png.
        assertTrue(item.values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches(Regex("RawBT_\\d+\\.png")))
        assertEquals("image/png", item.values.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertEquals("Pictures/RawBT", item.values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        // Each 200x100 pt page is 576x288 dots; its black bar (70..90 pt from the top) spans rows 202..259.
        val png = BitmapFactory.decodeFile(item.file.path)
        // Two pages of 288 rows stacked: 576 high and 576 wide.
        assertEquals(listOf(576, 576), listOf(png.width, png.height))
        for (top in listOf(0, 288)) {
            // Row top + 230 lies inside each page's bar, and row top + 280 lies below it, near the
            // page's bottom.
            assertEquals(Color.BLACK, png.getPixel(288, top + 230))
            assertEquals(Color.WHITE, png.getPixel(288, top + 280))
        }
        val job = history().single()
        // Gallery jobs log the target id as printer name and zero bytes sent.
        assertEquals(listOf("save_into_gallery", 0, 2), listOf(job.printerName, job.bytesSent, job.pageCount))
    }

    @Test
    fun cancelledJobStopsBeforeTheNextPage() {
        // The cancel comes while the first page is being sent (its link is opening).
        ThermalPrinters.whileConnecting = {
            if (ThermalPrinters.received(mac).isNotEmpty()) {
                // Cleared first, so the hook acts only once.
                ThermalPrinters.whileConnecting = null
                spooler.cancelAll()
                // Holds the connecting thread until the spooler has recorded the cancel, so the
                // cancel is in place before the connection goes on.
                while (spooler.printJobInfos.single().state != PrintJobInfo.STATE_CANCELED) Thread.sleep(10)
            }
        }
        // queue returns the canceled state.
        assertEquals(PrintJobInfo.STATE_CANCELED, spooler.queue(pdf, "bt:$mac", roll80))
        // Waits, then runs pending main-looper work, so late bytes or history writes would show up
        // in the checks below.
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        val bytes = ThermalPrinters.received(mac)
        // The output ends with the page separator, so sending stopped after a page and no trailer
        // followed.
        assertTrue(bytes.copyOfRange(bytes.size - 3, bytes.size).contentEquals(EscPosCommands.feedLines(2)))
        // A canceled job leaves no history entry.
        assertEquals(0, history().size)
    }

    @Test
    fun printerOffFailsJobAndNotifiesError() {
        // With the printer unpowered, the connection fails.
        ThermalPrinters.setPowered(mac, false)
        assertEquals(PrintJobInfo.STATE_FAILED, spooler.queue(pdf, "bt:$mac", roll80))
        assertTrue(spooler.lastError!!.contains("read failed"))
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        // Title of the latest posted notification, or null when there is none.
        fun title() = notifications.allNotifications.lastOrNull()?.extras?.getString(Notification.EXTRA_TITLE)
        // Polls for up to 5 s, so the error notification can arrive after queue has returned.
        idleUntil(5_000) { title() == "Error de impresión" }
    }
}
