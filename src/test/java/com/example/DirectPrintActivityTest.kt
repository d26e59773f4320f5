/*
 * Tests the activity that other apps send print requests to. Each test builds an intent the way a
 * sender would and checks through the package manager that the manifest routes it to
 * DirectPrintActivity. It then runs the activity until it finishes by itself and compares what
 * came out: the bytes the printer stub received, the saved job history and the latest toast.
 * SenderFiles stands in for the sending app's content provider, so shared content Uris resolve to
 * files in a cache folder. The database and the printer stub carry state between calls, so setUp
 * resets the app before every test, and most tests save a paired printer before sending.
 */
package com.example

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.AppDatabase
import com.example.data.PrinterRepository
import com.example.model.JobStatus
import com.example.model.PaperWidth
import com.example.model.PrintJob
import com.example.stubs.ThermalPrinters
import com.example.ui.DirectPrintActivity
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
import org.robolectric.shadows.ShadowToast

/** The sending app's file provider: shares the files of its folder with their type and name. */
class SenderFiles : ContentProvider() {
    /**
     * Maps a Uri to the file of the same name under cache/sender, the folder shared() writes into;
     * only the last path segment is used, so any earlier segments are ignored.
     */
    private fun file(uri: Uri) = File(context!!.cacheDir, "sender/" + uri.lastPathSegment)
    override fun onCreate() = true
    /**
     * The type comes from the text after the last dot; any other extension gives text/plain, and a
     * name with no dot is taken whole as its extension, so it also gives text/plain.
     */
    override fun getType(uri: Uri) = when (uri.lastPathSegment!!.substringAfterLast('.')) {
        "pdf" -> "application/pdf"
        "png" -> "image/png"
        else -> "text/plain"
    }
    /**
     * Opens the file read-only whatever mode is asked; ParcelFileDescriptor.open throws
     * FileNotFoundException if the file is not there.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    /**
     * Answers every query, whatever projection or selection, with a one-row cursor holding only
     * the display name; the PDF test expects that name back as the job title.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    /**
     * The provider only serves reads: inserts give null, and updates and deletes report zero rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
}

@RunWith(AndroidJUnit4::class)
class DirectPrintActivityTest {
    /**
     * Address under which the printer is paired in the stub and whose received bytes every send
     * reads.
     */
    private val mac = "00:11:22:33:44:55"
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter rather than a stored value, so each access builds a new repository over whatever
     * AppDatabase.getDatabase returns at that moment, for example after resetApp.
     */
    private val repo get() = PrinterRepository(AppDatabase.getDatabase(app))
    /**
     * Expected printer output for the base64 and raw cases; the tests require the base64 text and
     * the raw extra to yield exactly this array.
     */
    private val hola = byteArrayOf(0x1B, 0x40, 0x48, 0x6F, 0x6C, 0x61, 0x0A)
    /**
     * The five bytes the shared PDF's output must start with.
     */
    private val init = byteArrayOf(0x1B, 0x40, 0x1B, 0x74, 0x10)

    @Before
    fun setUp() {
        TestEnv.resetApp()
        // Registers SenderFiles under the authority that shared() builds its Uris with, so the
        // activity's content resolver can open and query them.
        Robolectric.setupContentProvider(SenderFiles::class.java, "org.sender.files")
    }

    private fun savePrinter() {
        // Pairs the printer in the stub and stores it with 58 mm paper; the PDF test expects its
        // slices to follow that width, 48 bytes a row.
        ThermalPrinters.pair(mac, "TM-58")
        runBlocking { repo.savePrinter(mac, "TM-58", null, PaperWidth.MM_58, true) }
    }

    /**
     * First emission of the recent-jobs flow, a snapshot of the history at the time of the call;
     * runBlocking bridges the suspending first().
     */
    private fun jobs(): List<PrintJob> = runBlocking { repo.recentJobs.first() }

    /**
     * The latest toast in the process, so it reflects a given send only if that send showed one.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** A file of the sending app, as the content Uri it shares. */
    private fun shared(name: String, write: (File) -> Unit): Uri {
        // The folder must exist before write opens a stream on a file inside it.
        File(app.cacheDir, "sender").mkdirs()
        write(File(app.cacheDir, "sender/$name"))
        // The authority must match the one registered in setUp, and the name becomes the last path
        // segment that SenderFiles reads.
        return Uri.parse("content://org.sender.files/$name")
    }

    private fun png(f: File) {
        val bmp = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888)
        bmp.eraseColor(Color.WHITE)
        // Blackens rows 8 to 15 of the 64x32 white image: 64*8 black pixels, stride 64, written
        // from x 0, y 8, 64 wide and 8 high.
        bmp.setPixels(IntArray(64 * 8) { Color.BLACK }, 0, 64, 0, 8, 64, 8)
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Without data on the intent, resolution goes by the action and this MIME type, which is what
     * the manifest filter has to accept.
     */
    private fun share(uri: Uri, type: String) =
        Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri)

    /**
     * Hands the intent to the system the way another app does: it must resolve to DirectPrintActivity
     * through the manifest filters; the activity then runs until it finishes by itself.
     * Returns the bytes the printer received meanwhile.
     */
    private fun send(intent: Intent): ByteArray {
        // Count before the send, so only this send's bytes are returned although the stub keeps
        // everything sent earlier in the test.
        val before = ThermalPrinters.received(mac).size
        // Resolving first makes the test fail when no manifest filter accepts the action, data and
        // type, even though the activity itself exists.
        val targets = app.packageManager.queryIntentActivities(intent, 0).map { it.activityInfo.name }
        assertTrue("not resolved: $intent", DirectPrintActivity::class.java.name in targets)
        // Making the intent explicit only after the check lets buildActivity start it directly.
        intent.setClassName(app, DirectPrintActivity::class.java.name)
        // setup() drives create, start and resume, so the activity has received the intent before
        // this returns.
        val activity = Robolectric.buildActivity(DirectPrintActivity::class.java, intent).setup().get()
        // Polls for up to 60 seconds until the activity is finishing, which the tests take as the
        // end of its handling.
        idleUntil(60_000) { activity.isFinishing }
        // Example: 7 bytes before and 14 after gives copyOfRange(7, 14), the 7 bytes of this send.
        return ThermalPrinters.received(mac).let { it.copyOfRange(before, it.size) }
    }

    /** Widths in bytes of the GS v 0 slices, one list per run of consecutive slices. */
    private fun rasterRuns(b: ByteArray): List<List<Int>> {
        val runs = mutableListOf<MutableList<Int>>()
        var i = 0
        var inRun = false
        while (i < b.size) {
            // i + 8 <= size guarantees the whole 8-byte header is there before bytes 4 to 7 are
            // read.
            if (i + 8 <= b.size && b[i] == 0x1D.toByte() && b[i + 1] == 0x76.toByte() && b[i + 2] == 0x30.toByte()) {
                // Width in bytes is little-endian in header bytes 4 and 5, and height in rows in
                // bytes 6 and 7; masking with 0xFF keeps bytes above 127 from turning negative.
                val w = (b[i + 4].toInt() and 0xFF) or ((b[i + 5].toInt() and 0xFF) shl 8)
                val h = (b[i + 6].toInt() and 0xFF) or ((b[i + 7].toInt() and 0xFF) shl 8)
                // A slice directly after another joins the same list; any byte between slices ends
                // the run, so a page sent as back-to-back slices yields one list.
                if (!inRun) runs.add(mutableListOf())
                runs.last().add(w)
                inRun = true
                // Skips the header and the image data, so image bytes are never scanned as
                // headers: a slice 48 bytes wide and 24 rows high moves i by 8 + 1152 = 1160.
                i += 8 + w * h
            } else {
                inRun = false
                i++
            }
        }
        return runs
    }

    @Test
    fun linksAndBase64AndRawActionsPrintTheirBytes() {
        // One saved printer serves all four sends, and the checks at the end count the four jobs
        // they add.
        savePrinter()
        val b64 = "G0BIb2xhCg=="
        // %20 must come out as a space, and nothing else may be printed around the text.
        assertEquals("Hola Mundo", String(send(Intent(Intent.ACTION_VIEW, Uri.parse("rawbt:Hola%20Mundo")))))
        // The same payload arrives through a data link, a base64 extra and a raw extra, and all
        // three must give identical bytes.
        assertArrayEquals(hola, send(Intent(Intent.ACTION_VIEW, Uri.parse("rawbt:data:application/octet-stream;base64,$b64"))))
        assertArrayEquals(hola, send(Intent("com.cfact.printer.PRINT_BASE64").putExtra("base64", b64)))
        assertArrayEquals(hola, send(Intent("com.cfact.printer.PRINT_RAW").putExtra("raw", hola)))
        assertEquals("✅ Impresión completada de forma automática", toast())
        // Each of the four sends logs its own successful job.
        assertEquals(List(4) { JobStatus.SUCCESS }, jobs().map { it.status })
        assertEquals("TM-58", jobs().first().printerName)
    }

    @Test
    fun linksAreDecodedOnce() {
        savePrinter()
        // Base64 keeps its '+' and '/', and percent escapes of a text link are decoded once.
        assertArrayEquals(
            byteArrayOf(0xFB.toByte(), 0xFF.toByte(), 0xBF.toByte()),
            send(Intent(Intent.ACTION_VIEW, Uri.parse("rawbt:data:;base64,+/+/")))
        )
        // Decoding once turns the literal '+' into a space and the two escapes %C3%B1 into one
        // UTF-8 character, while the '%' that %25 yields is not decoded again.
        assertEquals("50%+1 = ñ", String(send(Intent(Intent.ACTION_VIEW, Uri.parse("printbt:50%25%2B1+%3D+%C3%B1")))))
    }

    @Test
    fun sharedPdfImageTextFileAndTextPrint() {
        savePrinter()
        // Two-page PDF placed in the sender's folder and shared by content Uri.
        val pdf = shared("ticket.pdf") { TestEnv.pdf(2, it) }
        val out = send(share(pdf, "application/pdf"))
        assertArrayEquals(init, out.copyOf(5))
        // Both pages as raster slices at the saved printer's 58 mm (384 dots = 48 bytes).
        val runs = rasterRuns(out)
        // Two runs means the two pages go out as separate groups of slices with other bytes
        // between them.
        assertEquals(2, runs.size)
        assertTrue(runs.flatten().all { it == 48 })
        // The title is the display name that SenderFiles reports.
        assertEquals("ticket.pdf", jobs().first().title)

        // paper_width 80 on the view intent overrides the saved 58 mm for this send: rows become
        // 72 bytes (576 dots).
        val wide = rasterRuns(send(Intent(Intent.ACTION_VIEW).setDataAndType(pdf, "application/pdf").putExtra("paper_width", 80)))
        assertEquals(2, wide.size)
        assertTrue(wide.flatten().all { it == 72 })

        val image = send(share(shared("logo.png", ::png), "image/png"))
        // The 64x32 image fits in one run of slices.
        assertEquals(1, rasterRuns(image).size)

        val note = shared("nota.txt") { it.writeText("Café con leche") }
        assertTrue(send(share(note, "text/plain")).text().contains("Café con leche"))
        val plain = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Señal recibida")
        assertTrue(send(plain).text().contains("Señal recibida"))

        // Five jobs: the two PDF sends, the image, the text file and the plain text.
        assertEquals(List(5) { JobStatus.SUCCESS }, jobs().map { it.status })
        assertEquals("✅ Impresión completada de forma automática", toast())
    }

    @Test
    fun severalSharedFilesPrintOneAfterTheOther() {
        savePrinter()
        val uris = arrayListOf(
            shared("uno.txt") { it.writeText("Primero") },
            shared("dos.txt") { it.writeText("Segundo") }
        )
        // Both Uris travel in one ACTION_SEND_MULTIPLE intent.
        val out = send(Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)).text()
        // indexOf gives -1 for a missing word, which falls outside the range, so this checks both
        // that Primero is present and that it comes before Segundo.
        assertTrue(out, out.indexOf("Primero") in 0 until out.indexOf("Segundo"))
        // Both files make a single job whose title counts them.
        assertEquals("2 documentos", jobs().single().title)
        assertEquals(JobStatus.SUCCESS, jobs().single().status)
        assertEquals("✅ Impresión completada de forma automática", toast())
    }

    @Test
    fun missingOrSwitchedOffPrinterAndNothingPrintable() {
        // A lambda gives each send a fresh intent, because send() sets the class name on the
        // intent it receives.
        val raw = { Intent("com.cfact.printer.PRINT_RAW").putExtra("raw", hola) }
        // No printer saved yet: the send ends with an error toast and logs no job.
        send(raw())
        assertTrue(toast().startsWith("Error: Impresora no conectada"))
        assertTrue(jobs().isEmpty())

        savePrinter()
        ThermalPrinters.setPowered(mac, false)
        // Saved but switched off: nothing reaches the stub, and the toast names the printer.
        assertEquals(0, send(raw()).size)
        assertEquals("No se pudo conectar con la impresora: TM-58", toast())

        ThermalPrinters.setPowered(mac, true)
        // Powered again, but the intent has no raw extra: nothing is sent, and this time a failed
        // job is logged with the reason.
        assertEquals(0, send(Intent("com.cfact.printer.PRINT_RAW")).size)
        // single() also shows that the two earlier failures added no job.
        val failed = jobs().single()
        assertEquals(JobStatus.FAILED, failed.status)
        assertEquals("No se encontraron datos imprimibles en la solicitud", failed.errorMessage)
    }
}
