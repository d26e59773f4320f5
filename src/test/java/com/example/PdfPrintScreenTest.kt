/*
 * Exercises the PDF tab of MainActivity against the real view model. A three-page PDF written in
 * setUp reaches the activity either as a share or as the result of a stubbed document picker. The
 * tests then check the page chips, the selection rules, removal, the bytes a stub printer receives
 * and the messages shown. Each test launches its own ActivityScenario, which tearDown closes, so
 * every test must call launch or share. Waits go through waitFor, which polls the semantics tree
 * for a text for up to 15 seconds, so a test goes on only once that text appears.
 */
package com.example

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.model.JobStatus
import com.example.ui.MainViewModel
import com.example.stubs.ThermalPrinters
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The PDF tab through MainActivity and the real view model. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp") // a phone: the status snackbar stays below the page row
class PdfPrintScreenTest {
    /**
     * An empty rule launches nothing, so the finders search the composition of the scenario
     * started by launch.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The same file serves every test; fileThatIsNotPdfFailsToOpen overwrites it after setUp has
     * written the PDF.
     */
    private val file = File(context.cacheDir, "tres.pdf")
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun setUp() {
        TestEnv.resetApp()
        // Page k (200x100 pt) has a black bar 60*k pt wide across its top, so each page is told
        // apart by its dots.
        PDDocument().use { doc ->
            for (k in 1..3) {
                // A 200x100 pt page, added to the document as it is made.
                val page = PDPage(PDRectangle(200f, 100f)).also(doc::addPage)
                // addRect takes x, y from the bottom edge, then width and height: y 70 plus 30
                // reaches 100, the top, and the width is 60, 120 or 180 pt for pages 1, 2 and 3.
                PDPageContentStream(doc, page).use { it.addRect(0f, 70f, 60f * k, 30f); it.fill() }
            }
            // Saved and closed before any test opens it.
            doc.save(file)
        }
    }

    @After
    fun tearDown() = scenario.close()

    private fun launch(intent: Intent = Intent(context, MainActivity::class.java)) {
        scenario = ActivityScenario.launch(intent)
    }

    private fun share(uri: Uri = Uri.fromFile(file)) = launch(
        Intent(context, MainActivity::class.java).setAction(Intent.ACTION_SEND)
            .setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri)
    )

    /**
     * Passing substring through lets callers match part of a message, as the error test does with
     * its prefix.
     */
    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Each page chip's content description carries its number; it is scrolled into view so that
     * later clicks and checks act on it.
     */
    private fun page(n: Int) = compose.onNodeWithContentDescription("Página $n").performScrollTo()

    /**
     * Check shared by the share and picker paths: the load lands in the PDF tab, and assertIsOn
     * reads each chip's toggle state to confirm every page is preselected.
     */
    private fun showsThreeSelectedPages() {
        waitFor("tres.pdf")
        compose.onNodeWithText("Imprimir PDF").assertIsSelected()
        compose.onNodeWithText(" • 3 pág.", substring = true).assertExists()
        compose.onAllNodesWithContentDescription("Página ", substring = true).assertCountEquals(3)
        (1..3).forEach { page(it).assertIsOn() }
    }

    @Test
    fun sharedPdfOpensInPdfTab() {
        share()
        // The confirmation of the share is awaited first, then the document itself.
        waitFor("Archivo compartido recibido")
        showsThreeSelectedPages()
    }

    @Test
    fun pdfPickedWithSelectButtonIsLoaded() {
        launch()
        compose.onNodeWithText("Imprimir PDF").performClick()
        // The click starts an activity for result, which Robolectric records instead of showing a
        // picker.
        compose.onNodeWithText("Seleccionar Archivo PDF").performClick()
        // The picker answers as Android's does: RESULT_OK with the document's content Uri.
        val picked = Uri.parse("content://com.android.providers.downloads.documents/document/tres.pdf")
        // No provider backs this Uri; the shadow resolver serves the PDF's bytes when it is
        // opened.
        shadowOf(context.contentResolver).registerInputStreamSupplier(picked) { file.inputStream() }
        scenario.onActivity {
            // Takes the recorded request; the test fails here if the button started nothing.
            val request = shadowOf(it).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.action)
            assertArrayEquals(arrayOf("application/pdf"), request.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
            // Delivers the result to the activity as the system picker would.
            shadowOf(it).receiveResult(request, Activity.RESULT_OK, Intent().setData(picked))
        }
        showsThreeSelectedPages()
    }

    @Test
    fun pagesToggleKeepOneAndTodasSelectsAll() {
        share()
        waitFor("tres.pdf")
        // Each click toggles one page, and the chip's state is checked right after its own click.
        page(2).performClick().assertIsOff()
        page(3).performClick().assertIsOff()
        page(1).performClick().assertIsOn() // the last selected page stays
        // The count line follows the single remaining page.
        compose.onNodeWithText("Páginas seleccionadas: 1 de 3").assertExists()
        compose.onNodeWithText("Todas").performClick()
        (1..3).forEach { page(it).assertIsOn() }
    }

    @Test
    fun removeClearsDocument() {
        share()
        waitFor("tres.pdf")
        // After removal neither the file name nor any page chip may remain.
        compose.onNodeWithContentDescription("Quitar archivo").performClick()
        compose.onNodeWithText("tres.pdf").assertDoesNotExist()
        compose.onAllNodesWithContentDescription("Página ", substring = true).assertCountEquals(0)
    }

    @Test
    fun printsSelectedPagesOnPreferredPrinter() {
        val mac = "00:11:22:33:44:55"
        // Paired only in the stub, not saved through the repository; the print must still reach
        // this address.
        ThermalPrinters.pair(mac, "MPT-II")
        share()
        waitFor("tres.pdf")
        // Turns page 2 off, leaving pages 1 and 3 to print.
        page(2).performClick()
        lateinit var viewModel: MainViewModel
        // The same view model instance the screen uses, taken from the activity's
        // ViewModelProvider.
        scenario.onActivity { viewModel = ViewModelProvider(it)[MainViewModel::class.java] }
        compose.onNodeWithText("Imprimir ahora").performScrollTo().performClick()
        idleUntil { !viewModel.isPrinting.value }
        // Progress reads 2 of 2, one step for each selected page.
        assertEquals(2 to 2, viewModel.printProgress.value)
        waitFor("¡Impresión finalizada con éxito!")

        val bytes = ThermalPrinters.received(mac)
        var i = 0
        // Asserts that the next bytes equal the given values and moves the cursor i past them.
        fun take(vararg expected: Int) {
            assertArrayEquals(ByteArray(expected.size) { expected[it].toByte() }, bytes.copyOfRange(i, i + expected.size))
            i += expected.size
        }
        // Byte at an index, read unsigned.
        fun u(at: Int) = bytes[at].toInt() and 0xFF
        // GS v 0 slices of one page, 72 bytes (576 dots) a row; gives the page's rows.
        fun raster(): List<ByteArray> {
            val rows = mutableListOf<ByteArray>()
            // Reads slices as long as a GS v 0 header follows, and stops at the first other byte,
            // leaving i there.
            while (i + 8 <= bytes.size && u(i) == 0x1D && u(i + 1) == 0x76 && u(i + 2) == 0x30) {
                assertEquals(72, u(i + 4) + 256 * u(i + 5))
                val h = u(i + 6) + 256 * u(i + 7)
                // Row r of a slice starts at i + 8 + r * 72.
                for (r in 0 until h) rows += bytes.copyOfRange(i + 8 + r * 72, i + 8 + (r + 1) * 72)
                i += 8 + 72 * h
            }
            return rows
        }
        // Black dots in a row: the set bits over all 72 bytes.
        fun dots(row: ByteArray) = row.sumOf { Integer.bitCount(it.toInt() and 0xFF) }.toDouble()
        // The fixed sequences between and after the pages are compared literally; the layout is
        // start, page, separator, page, trailer.
        take(0x1B, 0x40, 0x1B, 0x74, 0x10)
        val first = raster()
        take(0x1B, 0x64, 2)
        val second = raster()
        take(0x1B, 0x64, 3, 0x1D, 0x56, 0x42, 0x00)
        // The cursor must land exactly on the end, so nothing follows the trailer.
        assertEquals(bytes.size, i)
        // The bar is 60 pt of 200 on page 1 and 180 pt on page 3: 173 and 518 of 576 dots.
        assertEquals(173.0, dots(first[40]), 3.0)
        // 180/200 * 576 = 518.4; the tolerance of 3 dots allows for rounding at the bar's edge.
        assertEquals(518.0, dots(second[40]), 3.0)

        val job = runBlocking { viewModel.repository.recentJobs.first() }.single()
        // A single job records both printed pages.
        assertEquals(JobStatus.SUCCESS to 2, job.status to job.pageCount)
    }

    @Test
    fun printWithoutPairedPrinterAsksForOne() {
        // No printer is paired in this test, so printing stops at a prompt.
        share()
        waitFor("tres.pdf")
        compose.onNodeWithText("Imprimir ahora").performScrollTo().performClick()
        waitFor("Por favor vincule o seleccione una impresora Bluetooth primero.")
    }

    @Test
    fun fileThatIsNotPdfFailsToOpen() {
        // Replaces the PDF from setUp with plain text under the same .pdf name.
        file.writeText("solo texto")
        share()
        // Only the prefix is matched; the rest of the message comes from the failure.
        waitFor("Error al abrir PDF: ", substring = true)
    }
}
