package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.model.JobSourceType
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/** The test print tab, driven through MainActivity with the printer stand-in. */
@RunWith(AndroidJUnit4::class)
class TestPrintScreenTest {
    /**
     * This field has no rule annotation of its own; it runs inside the RuleChain, so FreshApp's
     * set-up comes before the compose rule launches the activity, and FreshApp's tear-down comes
     * after it.
     */
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(FreshApp()).around(compose)

    /**
     * Passing false leaves the tab with no printer connected, which
     * everyActionAsksForAPrinterFirst relies on.
     */
    private fun open(connect: Boolean = true) {
        if (connect) compose.connectPrinter()
        compose.onNodeWithText("Prueba").performClick()
    }

    private fun tap(text: String) {
        compose.dismissStatus()
        // Scrolling first reaches buttons further down the tab before they are clicked.
        compose.onNodeWithText(text).performScrollTo().performClick()
    }

    private fun type(label: String, value: String) =
        compose.onNodeWithText(label).performScrollTo().performTextReplacement(value)

    /**
     * Performs the tap inside compose.print and returns the ByteArray that call yields.
     */
    private fun printing(button: String): ByteArray = compose.print { tap(button) }

    @Test
    fun demoTicketIsPrintedAndLogged() {
        open()
        val bytes = printing("Imprimir ticket de prueba")

        val text = bytes.text()
        assertTrue(text.contains("TIENDA DEMO EJEMPLO\n"))
        // The stored paper width (80 mm, 576 dots) gives 48 columns.
        assertTrue(text.contains("-".repeat(48) + "\n") && !text.contains("-".repeat(49)))
        assertTrue(bytes.has(hex("1D 28 6B 03 00 31 51 30")) && bytes.has(hex("1D 6B 49")))
        // The ticket must end with the same seven-byte trailer that closes the custom text print
        // below.
        assertTrue(text.endsWith(hex("1B 64 03 1D 56 42 00").text()))
        val job = compose.jobs().single()
        assertEquals(JobSourceType.TEST_TICKET, job.sourceType)
        // The logged job counts exactly the bytes the printer received.
        assertEquals(bytes.size, job.bytesSent)
    }

    @Test
    fun customTextIsPrintedBoldAndCentred() {
        open()
        tap("Imprimir texto")
        compose.shows("Ingrese el texto que desea imprimir.")

        type("Texto", "Hola\nMundo")
        tap("Negrita")
        tap("Centrado")
        val bytes = printing("Imprimir texto")

        // The typed line break is kept as is, and one more newline is appended: "Hola\nMundo" is
        // printed as "Hola\nMundo\n".
        assertArrayEquals(
            hex("1B 40 1B 74 02 1B 61 01 1B 45 01") + "Hola\nMundo\n".toByteArray() +
                hex("1D 21 00 1B 45 00 1B 2D 00 1B 64 03 1D 56 42 00"),
            bytes
        )
        assertEquals("Texto: Hola\nMundo...", compose.jobs().single().title)
    }

    @Test
    fun barcodesPrintNativeOrRasterAndBadCheckDigitIsRefused() {
        open()
        tap("EAN13")
        // Only 12 digits are given, and the native command carries 13, with check digit 1
        // appended: 4006381333931.
        type("Valor del código", "400638133393")
        val native = printing("Imprimir código")
        assertTrue(native.has(hex("1D 6B 43 0D") + "4006381333931".toByteArray()))

        tap("Imagen raster")
        val raster = printing("Imprimir código")
        assertTrue(raster.has(hex("1D 76 30 00")) && !raster.has(hex("1D 6B")))

        // A long CODE128 needs more modules than dots: it is scaled to 544 dots (68 bytes a row).
        tap("CODE128")
        type("Valor del código", "ABCDEFGHIJ".repeat(8))
        assertTrue(printing("Imprimir código").has(hex("1D 76 30 00 44 00")))
        tap("EAN13")

        // Same 12 digits as before, but with check digit 2, where 1 is the one accepted above.
        type("Valor del código", "4006381333932")
        // Takes the byte count now so the check below can prove the refused value sent nothing.
        val sent = printed().size
        tap("Imprimir código")
        compose.shows("Dígito verificador EAN13 inválido; se esperaba 1")
        assertEquals(sent, printed().size)

        tap("QR")
        tap("ESC/POS nativo")
        type("Valor del código", "https://example.org")
        val qr = printing("Imprimir código")
        assertTrue(qr.has(hex("1D 28 6B 16 00 31 50 30") + "https://example.org".toByteArray()))
    }

    @Test
    fun rawHexIsSentAsBytesAndOddLengthIsRefused() {
        open()
        type("HEX (ej. 1B 40 0A)", "1B 40 0A")
        assertArrayEquals(hex("1B 40 0A"), printing("Enviar HEX"))

        type("HEX (ej. 1B 40 0A)", "1B4")
        tap("Enviar HEX")
        compose.shows("Cadena HEX inválida (número impar de caracteres)")
        // Three is the length of the earlier "1B 40 0A" send; the odd-length "1B4" added no bytes.
        assertEquals(3, printed().size)
    }

    @Test
    fun drawerCommandIsSent() {
        open()
        tap("Abrir cajón")
        // This tap does not go through print(), so the test polls until all five drawer bytes have
        // arrived.
        idleUntil { printed().size == 5 }
        assertArrayEquals(hex("1B 70 00 19 FA"), printed())
    }

    @Test
    fun everyActionAsksForAPrinterFirst() {
        open(connect = false)
        val message = "Conecte una impresora Bluetooth primero."
        listOf("Imprimir ticket de prueba", "Imprimir texto", "Imprimir código", "Enviar HEX", "Abrir cajón").forEach {
            tap(it)
            compose.shows(message)
            compose.dismissStatus()
            // Waits for the message to leave the screen, so the next shows() cannot pass on the
            // previous action's message.
            compose.await { compose.onAllNodesWithText(message).fetchSemanticsNodes().isEmpty() }
        }
        assertEquals(0, printed().size)
    }
}
