/*
 * Stand-in for the host's side of a start: Android's launcher, the other apps that share files or
 * links with this app, and the print framework that queues a PDF on its print service. The start
 * command (stubs/start) runs this class under Robolectric with one printer stand-in paired and the
 * permissions granted as a user accepting Android's dialog would, then prints what the screen
 * shows, what the printer received, the print history and the toasts. Not part of `mvn test`.
 */
package com.example.stubs

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.print.PrintAttributes
import android.print.PrintJobInfo
import android.widget.Toast
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.MainActivity
import com.example.TestEnv
import com.example.dismissStatus
import com.example.data.AppDatabase
import com.example.data.PrinterRepository
import com.example.printer.EscPosStreamFramer
import com.example.service.RawBTPrintService
import com.example.ui.DirectPrintActivity
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

// A phone-sized screen, so that the lists show more than their first rows.
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class Launcher {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun start() {
        TestEnv.resetApp()
        ThermalPrinters.pair(PRINTER, PRINTER_NAME)
        val args = System.getProperty("launch.args").orEmpty().lines().filter { it.isNotEmpty() }
        val rest = args.drop(1)
        when (args.firstOrNull() ?: "main") {
            "main" -> showMain(Intent(app, MainActivity::class.java), rest)
            "share" -> showMain(
                Intent(app, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("application/pdf")
                    .putExtra(Intent.EXTRA_STREAM, fileUri(rest[0])), rest.drop(1)
            )
            "open" -> showMain(
                Intent(app, MainActivity::class.java).setAction(Intent.ACTION_VIEW)
                    .setDataAndType(fileUri(rest[0]), "application/pdf"), rest.drop(1)
            )
            "direct" -> direct(directIntent(rest))
            "direct-text" -> direct(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, rest[0]))
            "direct-base64" -> direct(Intent("com.cfact.printer.PRINT_BASE64").putExtra("base64", rest[0]))
            "print" -> printService(File(rest[0]), rest.getOrElse(1) { "bt:$PRINTER" })
            else -> error("Orden desconocida: ${args.first()}")
        }
        report()
    }

    // MainActivity as the launcher or another app starts it. Each further argument is, in order:
    // LABEL=TEXT, typed into the text field labelled LABEL (\n a line break); an existing file,
    // the answer of the document picker that the app opened last; else a text to tap.
    private fun showMain(intent: Intent, steps: List<String>) {
        val scenario = ActivityScenario.launch<MainActivity>(intent)
        settle()
        steps.forEach { step ->
            val label = step.substringBefore('=', "")
            val field = hasSetTextAction() and hasText(label)
            when {
                File(step).isFile -> scenario.onActivity { answerPicker(it, File(step)) }
                label.isNotEmpty() && present(field) ->
                    find(field).performTextReplacement(step.substringAfter('=').replace("\\n", "\n"))
                else -> {
                    if (step != "OK") compose.dismissStatus()
                    find(hasText(step), hasText(step, substring = true)).performClick()
                }
            }
            settle()
        }
        println("=== pantalla")
        val lines = mutableListOf<String>()
        dump(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode(), lines)
        lines.forEach { println(it) }
    }

    private fun present(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    // The first node that a matcher finds (exact texts before parts of texts), after scrolling the
    // tab's lists to it when it is not composed yet, then scrolled into view as a user would.
    private fun find(vararg matchers: SemanticsMatcher): SemanticsNodeInteraction {
        val matcher = matchers.firstOrNull { present(it) } ?: matchers.firstOrNull { matcher ->
            val lists = compose.onAllNodes(hasScrollToNodeAction())
            lists.fetchSemanticsNodes().indices.forEach { runCatching { lists[it].performScrollToNode(matcher) } }
            present(matcher)
        } ?: error("No aparece en la pantalla: ${matchers.first().description}")
        return compose.onAllNodes(matcher).onFirst().also { runCatching { it.performScrollTo() } }
    }

    // Answers the last document picker (ActivityResultContracts.OpenDocument) with the file.
    private fun answerPicker(activity: MainActivity, file: File) {
        val shadow = shadowOf(activity)
        var request: Intent? = null
        while (true) {
            val started = shadow.nextStartedActivityForResult ?: break
            if (started.intent.action == Intent.ACTION_OPEN_DOCUMENT) request = started.intent
        }
        shadow.receiveResult(request ?: error("La app no abrió el selector de documentos"), Activity.RESULT_OK, Intent().setData(fileUri(file.path)))
    }

    // The texts of the tree, a switch's or choice's state next to its own text or, for a bare
    // switch, next to its neighbour's; returns a bare state that found no text yet.
    private fun dump(node: SemanticsNode, lines: MutableList<String>): String? {
        val start = lines.size
        lines += (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).filter { it.isNotBlank() }
        var pending: String? = null
        for (child in node.children) {
            val before = lines.size
            val bare = dump(child, lines)
            if (pending != null && lines.size > before) {
                lines[before] += " $pending"
                pending = null
            }
            if (bare != null) if (lines.size > start) lines[lines.size - 1] += " $bare" else pending = bare
        }
        val state = when {
            node.config.getOrNull(SemanticsProperties.ToggleableState) == ToggleableState.On -> "[activado]"
            node.config.getOrNull(SemanticsProperties.ToggleableState) != null -> "[desactivado]"
            node.config.getOrNull(SemanticsProperties.Selected) == true -> "[seleccionado]"
            else -> return pending
        }
        if (lines.size == start) return state
        lines[start] += " $state"
        return pending
    }

    // DirectPrintActivity as another app starts it: a link, or one or more shared files.
    private fun directIntent(items: List<String>): Intent {
        val files = items.map { File(it) }.filter { it.isFile }
        return when {
            files.isEmpty() -> Intent(Intent.ACTION_VIEW, Uri.parse(items[0]))
            files.size == 1 -> Intent(Intent.ACTION_SEND).setType(mimeType(files[0]))
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(files[0]))
            else -> Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(files.map { Uri.fromFile(it) }))
        }
    }

    private fun direct(intent: Intent) {
        val scenario = ActivityScenario.launch<DirectPrintActivity>(intent.setClass(app, DirectPrintActivity::class.java))
        var activity: DirectPrintActivity? = null
        if (scenario.state != androidx.lifecycle.Lifecycle.State.DESTROYED) scenario.onActivity { activity = it }
        settle { activity?.isFinishing ?: true }
    }

    private fun printService(pdf: File, printerId: String) {
        val gallery = MediaStoreProvider.install()
        val spooler = PrintSpooler(Robolectric.setupService(RawBTPrintService::class.java))
        println("=== impresoras ofrecidas")
        spooler.discover().forEach { println("${it.id.localId}: ${it.name}") }
        val state = spooler.queue(pdf.absoluteFile, printerId, PrintAttributes.MediaSize("ROLL_80", "80 mm", 3150, 11811))
        settle()
        println("=== trabajo de impresión: " + mapOf(PrintJobInfo.STATE_COMPLETED to "completado", PrintJobInfo.STATE_FAILED to "fallido").getOrDefault(state, "estado $state") + (spooler.lastError?.let { " ($it)" } ?: ""))
        gallery.items.forEach { println("galería: ${it.values} (${it.file.length()} bytes)") }
    }

    private fun fileUri(path: String) = Uri.fromFile(File(path).absoluteFile)

    private fun mimeType(file: File) = when (file.extension.lowercase()) {
        "pdf" -> "application/pdf"
        "png", "jpg", "jpeg", "bmp", "gif", "webp" -> "image/*"
        else -> "text/plain"
    }

    // Runs the main looper until the printer has received nothing new for two seconds (and the
    // given condition holds), at most a minute.
    private fun settle(done: () -> Boolean = { true }) {
        var size = -1
        var stableSince = System.currentTimeMillis()
        val end = stableSince + 60_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val now = ThermalPrinters.received(PRINTER).size
            if (now != size) {
                size = now
                stableSince = System.currentTimeMillis()
            } else if (System.currentTimeMillis() - stableSince > 2000 && done()) {
                return
            }
            Thread.sleep(100)
        }
    }

    private fun report() {
        val received = ThermalPrinters.received(PRINTER)
        println("=== impresora $PRINTER_NAME ($PRINTER) recibió ${received.size} bytes")
        if (received.isNotEmpty()) println(received.take(64).joinToString(" ") { "%02X".format(it) } + if (received.size > 64) " ..." else "")
        describe(received).forEach { println(it) }
        println("=== historial")
        runBlocking { PrinterRepository(AppDatabase.getDatabase(app)).recentJobs.first() }.forEach {
            println("${it.status} ${it.sourceType} \"${it.title}\" ${it.pageCount} pág. ${it.bytesSent} bytes -> ${it.printerName}" +
                (it.errorMessage?.let { e -> " ($e)" } ?: ""))
        }
        println("=== avisos")
        shadowOf(app).shownToasts.forEach { toast: Toast ->
            println(ReflectionHelpers.getField<String>(Shadow.extract<ShadowToast>(toast), "text"))
        }
        println("=== end")
    }

    // One line per text run, raster image, QR or barcode block, using the app's own framer.
    private fun describe(bytes: ByteArray): List<String> {
        val lines = mutableListOf<String>()
        var rasterWidth = -1
        var rasterRows = 0
        fun flushRaster() {
            if (rasterRows > 0) lines += "[imagen ${rasterWidth * 8} x $rasterRows puntos]"
            rasterRows = 0
        }
        val text = StringBuilder()
        fun flushText() {
            text.toString().lines().filter { it.isNotBlank() }.forEach { lines += it }
            text.clear()
        }
        for (frame in EscPosStreamFramer.frame(bytes)) {
            val command = if (frame.size > 2 && frame[0] == 0x1D.toByte()) frame[1].toInt() and 0xFF else 0
            when {
                command == 0x76 && EscPosStreamFramer.isRasterFrame(frame) -> {
                    flushText()
                    val width = (frame[4].toInt() and 0xFF) or ((frame[5].toInt() and 0xFF) shl 8)
                    if (width != rasterWidth) flushRaster()
                    rasterWidth = width
                    rasterRows += (frame[6].toInt() and 0xFF) or ((frame[7].toInt() and 0xFF) shl 8)
                }
                command == 0x28 -> {
                    flushText(); flushRaster()
                    // GS ( k ... fn 80 stores the QR data: 1D 28 6B pL pH 31 50 30 data
                    if (frame.size > 8 && frame[6] == 0x50.toByte()) lines += "[QR: ${String(frame, 8, frame.size - 8)}]"
                }
                command == 0x6B -> {
                    flushText(); flushRaster()
                    lines += "[código de barras tipo ${frame[2].toInt() and 0xFF}: ${String(frame, 4, frame.size - 4)}]"
                }
                else -> {
                    flushRaster()
                    text.append(printable(frame))
                }
            }
        }
        flushText(); flushRaster()
        return lines
    }

    // Keeps text and line breaks (UTF-8, else Latin-1); the bytes of ESC/GS commands are left out.
    private fun printable(frame: ByteArray): String {
        val out = java.io.ByteArrayOutputStream()
        var i = 0
        while (i < frame.size) {
            val b = frame[i].toInt() and 0xFF
            when {
                b == 0x1B || b == 0x1D -> i += commandLength(frame, i) - 1
                b == 0x0A || b >= 0x20 -> out.write(b)
            }
            i++
        }
        return try {
            Charsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(out.toByteArray())).toString()
        } catch (e: java.nio.charset.CharacterCodingException) {
            String(out.toByteArray(), Charsets.ISO_8859_1)
        }
    }

    // Lengths of the fixed-size ESC/POS commands the app sends (ESC @, ESC a n, ESC t n, GS V m n...).
    private fun commandLength(frame: ByteArray, i: Int): Int {
        val next = if (i + 1 < frame.size) frame[i + 1].toInt() and 0xFF else return 1
        return when {
            frame[i] == 0x1B.toByte() && next == 0x40 -> 2
            frame[i] == 0x1D.toByte() && next == 0x56 -> if (i + 2 < frame.size && (frame[i + 2].toInt() and 0xFF) >= 65) 4 else 3
            frame[i] == 0x1B.toByte() && next == 0x70 -> 5
            else -> 3
        }
    }

    companion object {
        const val PRINTER = "66:55:44:33:22:11"
        const val PRINTER_NAME = "Impresora POS-58"
    }
}
