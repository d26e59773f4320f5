/*
 * Drives the settings tab of MainActivity and judges each setting by what it changes in the next
 * print sent to the stub printer and in what gets stored. The rule chain runs FreshApp around the
 * activity rule. open() loads a one-page PDF, connects the printer and switches to the tab. The
 * helpers scroll the tab's list to a node before acting on it, dismissing the status message
 * before each tap. Each print helper makes one new print with the settings current at that moment,
 * and the tests compare its bytes or read the saved settings back.
 */
package com.example

import android.content.Context
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasStateDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.PrintSettingsManager
import com.example.model.ConnectionStatus
import com.example.model.DitherAlgorithm
import com.example.stubs.ThermalPrinters
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/** The settings tab, driven through MainActivity with the printer stand-in. */
@RunWith(AndroidJUnit4::class)
class SettingsScreenTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Not a rule on its own; it takes effect only through the chain below.
     */
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(FreshApp()).around(compose)

    /** Loads a one-page PDF, connects the printer and opens the settings tab. */
    private fun open(connect: Boolean = true) {
        // Without connect, only the tab is opened, for tests that need neither PDF nor printer.
        if (connect) {
            val file = File(context.cacheDir, "ticket.pdf").also { TestEnv.pdf(1, it) }
            compose.vm.loadDocumentUri(Uri.fromFile(file))
            // Waits until the PDF has been read before connecting.
            idleUntil { compose.vm.pdfInfo.value != null }
            compose.connectPrinter()
        }
        compose.onNodeWithText("Ajustes").performClick()
    }

    private fun show(matcher: SemanticsMatcher) =
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(matcher).let { compose.onNode(matcher) }

    private fun tap(matcher: SemanticsMatcher) {
        compose.dismissStatus()
        show(matcher).performClick()
    }

    private fun tap(text: String) = tap(hasText(text))

    private fun printPdf() = compose.print { printCurrentPdf() }

    /**
     * A new settings manager reads what is stored, independent of the running view model.
     */
    private fun saved() = PrintSettingsManager(context).getSettings()

    @Test
    fun paperWidthSetsTicketColumnsAndPdfRasterWidth() {
        open()
        tap("58 mm (384 px)")
        assertTrue(printPdf().has(hex("1D 76 30 00 30 00"))) // 48 bytes = 384 dots a row

        tap("80 mm (576 dots)")
        val ticket = compose.print { printDemoTicket() }.text()
        // A line of exactly 48 dashes ends with a newline and no run of 49 appears, so the
        // ticket's separator follows the 80 mm column count.
        assertTrue(ticket.contains("-".repeat(48) + "\n") && !ticket.contains("-".repeat(49)))
        assertTrue(printPdf().has(hex("1D 76 30 00 48 00"))) // 72 bytes = 576 dots
    }

    @Test
    fun ditheringAndDarknessChangeThePdfAndArePersisted() {
        open()
        // Default settings give the baseline bytes.
        val plain = printPdf()
        tap("Atkinson")
        val atkinson = printPdf()
        // The darkness slider is found as the node that accepts SetProgress, and 1.5 is passed to
        // that action.
        show(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(1.5f) }
        val darker = printPdf()

        // Each change alters the printed bytes, so both settings reach the PDF raster.
        assertFalse(plain.contentEquals(atkinson))
        assertFalse(atkinson.contentEquals(darker))
        // What a restarted activity's view model reads back.
        assertEquals(DitherAlgorithm.ATKINSON, saved().ditherAlgorithm)
        assertEquals(1.5f, saved().darknessMultiplier)
    }

    @Test
    fun feedCutAndDrawerShapeTheNextPrints() {
        open()
        // Two taps on the increase button; the stored count checked below is 5.
        repeat(2) { tap(hasContentDescription("Más líneas")) }
        // Each tap flips one switch: afterwards auto cut reads false and the drawer true.
        tap("Corte automático")
        tap("Abrir cajón")

        val text = compose.print { printCustomText("Hola", false, false, false, false, false) }
        // The last three bytes must be exactly this feed sequence, so nothing, such as a cut,
        // follows it.
        assertArrayEquals(hex("1B 64 05"), text.copyOfRange(text.size - 3, text.size))
        // The PDF output now carries extra bytes right after the five starting bytes, before any
        // raster.
        assertArrayEquals(hex("1B 40 1B 74 10 1B 70 00 19 FA"), printPdf().copyOf(10))
        assertEquals(listOf(5, false, true), saved().run { listOf(feedLinesAfterPrint, autoCutPaper, openCashDrawer) })
    }

    @Test
    fun connectionSwitchesArePersisted() {
        open(connect = false)
        // One tap on each switch leaves both off.
        tap("Mantener conexión activa")
        tap("Reconexión automática")

        compose.onNodeWithText("Reconexión automática").assertIsOff()
        // Reads the stored values directly; the default of true makes the check fail if a key was
        // never written.
        val prefs = context.getSharedPreferences("rawbt_printer_prefs", Context.MODE_PRIVATE)
        assertFalse(prefs.getBoolean("keep_alive_enabled", true))
        assertFalse(prefs.getBoolean("auto_reconnect_enabled", true))
    }

    @Test
    fun autoReconnectOffStopsTheRunningLoop() {
        open()
        // The printer goes off and the link is lost: the loop's first attempt (4 ways) is refused.
        val attempts = AtomicInteger()
        // Counts every connection attempt the stub sees.
        ThermalPrinters.whileConnecting = { attempts.incrementAndGet() }
        ThermalPrinters.setPowered(ADDR, false)
        loseLink(ADDR)
        // Waits for exactly the four refused attempts and for the view model to report the link
        // down.
        idleUntil { attempts.get() == 4 && compose.vm.connectionState.value == ConnectionStatus.DISCONNECTED }

        // Turns auto reconnect off while the loop is waiting.
        tap("Reconexión automática")
        ThermalPrinters.setPowered(ADDR, true)
        // Past the loop's 6-second wait: it makes no further attempt.
        Thread.sleep(7000)
        compose.waitForIdle()
        // Still four: no attempt followed the switch, even with the printer back on.
        assertEquals(4, attempts.get())
        assertEquals(ConnectionStatus.DISCONNECTED, compose.vm.connectionState.value)
    }

    @Test
    fun historyShowsJobsAndFailuresAndClears() {
        open()
        // The empty-history text shows before any print.
        show(hasText("No hay trabajos de impresión"))
        val ticket = compose.print { printDemoTicket() }
        val pdf = printPdf()
        ThermalPrinters.setPowered(ADDR, false)
        // Powered off, this PDF print fails and has to appear as a failed job.
        printPdf()

        // The ticket's row shows the exact byte count the printer received, the title, the printer
        // and the completed state.
        show(hasText("${ticket.size} bytes enviados • 1 pág."))
            .assert(hasText("Ticket Demo (TIENDA DEMO EJEMPLO)"))
            .assert(hasText("• $PRINTER", substring = true))
            .assert(hasStateDescription("Completado"))
        show(hasText("${pdf.size} bytes enviados • 1 pág.")).assert(hasText("ticket.pdf"))
        // The failed job shows the PDF's name but no byte-count line.
        show(hasStateDescription("Error")).assert(hasText("ticket.pdf"))
            .assert(hasText("bytes enviados", substring = true).not())

        // Clearing empties both the list on screen and the stored jobs.
        tap("Borrar historial")
        compose.shows("Historial borrado")
        show(hasText("No hay trabajos de impresión"))
        assertEquals(0, compose.jobs().size)
    }
}
