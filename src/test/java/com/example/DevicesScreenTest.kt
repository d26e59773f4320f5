/*
 * Drives MainActivity's Devices tab as a user would, under Robolectric, against stub printers: two
 * paired ones and one unpaired one nearby. It checks the Bluetooth status and enable request,
 * scanning, connecting and saving, starting and stopping the keep-alive service, a failed
 * connection, and reconnecting. Each test resets the app in setUp, then launches the activity
 * itself. It finds nodes by scrolling the tab's list, and it waits on the real view model's flows
 * with idleUntil. The view model is read from the captured activity, so launch must run before any
 * vm access and before tearDown.
 */
package com.example

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.model.BluetoothPrinterDevice
import com.example.model.ConnectionStatus
import com.example.model.PaperWidth
import com.example.service.PrinterKeepAliveService
import com.example.stubs.ThermalPrinters
import com.example.ui.MainViewModel
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

// The Devices tab as a user drives it: two paired printers and one unpaired printer in range.
@RunWith(AndroidJUnit4::class)
class DevicesScreenTest {
    /**
     * An empty rule, not an activity rule, so setUp and a test can prepare stubs and preferences
     * before the activity starts.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var activity: MainActivity
    /**
     * Looked up again on each access from the captured activity. Because activity is lateinit, any
     * use before launch throws.
     */
    private val vm get() = ViewModelProvider(activity)[MainViewModel::class.java]

    @Before
    fun setUp() {
        // The reset and the stub printers must be in place before launch, because that is when the
        // activity first sees the adapter.
        TestEnv.resetApp()
        ThermalPrinters.pair(MPT, "MPT-II")
        ThermalPrinters.pair(POS, "POS-58")
        ThermalPrinters.addNearby(RPP, "RPP02N")
    }

    @After
    fun tearDown() = scenario.close()

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // onActivity runs the block on the main thread with the live instance, which the vm getter
        // needs.
        scenario.onActivity { activity = it }
    }

    // Scrolls the tab's list to the node showing text (or matching).
    private fun show(text: String) = show(hasText(text))

    private fun show(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        // onNode expects exactly one scrollable node, so this assumes the tab has a single
        // scrolling list holding every target.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(matcher)
        return compose.onNode(matcher)
    }

    /**
     * runBlocking takes the repository flow's current first emission as a snapshot.
     */
    private fun savedPrinters() = runBlocking { vm.repository.savedPrinters.first() }

    // Taps a printer row, waits until it is connected and stored, and checks the connected card.
    private fun connect(name: String) {
        show(name).performClick()
        // Waits for both conditions, because the stored record can appear later than the CONNECTED
        // state.
        idleUntil { vm.connectionState.value == ConnectionStatus.CONNECTED && savedPrinters().any { it.name == name } }
        show("Impresora conectada").assertIsDisplayed()
        // In the connected card the name is plain text, so excluding clickable nodes separates it
        // from the device row that was tapped.
        compose.onNode(hasText(name) and !hasClickAction()).assertIsDisplayed()
        show(hasText(name) and hasText("Conectada")).assertIsDisplayed()
    }

    @Test
    fun statusPairedPrintersAndEnableRequest() {
        launch()
        show("Activado").assertIsDisplayed()
        show("MPT-II").assertIsDisplayed()
        show("POS-58").assertIsDisplayed()
        show("No se encontraron dispositivos cercanos").assertIsDisplayed()

        // The shadow makes the adapter report off, and the broadcast is what tells the app that
        // the state changed.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
            .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        show("Desactivado").assertIsDisplayed()
        show("No hay impresoras vinculadas").assertIsDisplayed()
        show("Activar Bluetooth").performClick()
        // Robolectric records the started intent instead of showing the system dialog, so the test
        // can read back its action.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).nextStartedActivity.action)
        show("Buscar dispositivos").performClick()
        // With Bluetooth off, the scan button shows a prompt instead of scanning.
        show("Active el Bluetooth para buscar impresoras").assertIsDisplayed()
    }

    @Test
    fun scanFindsNearbyPrinterAndStops() {
        launch()
        show("Buscar dispositivos").performClick()
        show("Buscando…").assertIsDisplayed()
        show("RPP02N").assertIsDisplayed()
        show("Señal: -60 dBm").assertIsDisplayed()
        show("Detener búsqueda").performClick()
        show("Buscar dispositivos").assertIsDisplayed()
        // Stopping must also clear the view model's flag, not just change the button label.
        assertEquals(false, vm.isScanning.value)
    }

    @Test
    fun connectSavesPrinterAndStartsKeepAlive() {
        launch()
        // POS is stored as the default before MPT connects, and the width is set to 80 mm first,
        // so MPT's saved record takes that width.
        runBlocking { vm.repository.savePrinter(POS, "POS-58", null, PaperWidth.MM_58, isDefault = true) }
        vm.setPaperWidth(PaperWidth.MM_80)
        connect("MPT-II")
        // The default printer stays listed first, before the one connected last.
        val saved = savedPrinters()
        assertEquals(listOf(POS, MPT), saved.map { it.address })
        // Index 1 is MPT, given the order asserted on the line above.
        assertEquals(PaperWidth.MM_80.name, saved[1].paperWidthName)
        // nextStartedService pops the earliest start that Robolectric recorded for the
        // application.
        assertEquals(PrinterKeepAliveService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun disconnectStopsKeepAlive() {
        launch()
        connect("POS-58")
        show("Desconectar").performClick()
        show("Ninguna impresora conectada").assertIsDisplayed()
        // nextStoppedService pops the earliest recorded stop; here that is the disconnect's.
        assertEquals(PrinterKeepAliveService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test
    fun switchedOffPrinterShowsFailureAndStaysDisconnected() {
        // Powered off before launch, so the tapped connection attempt fails.
        ThermalPrinters.setPowered(POS, false)
        launch()
        show("POS-58").performClick()
        idleUntil { vm.errorMessage.value != null }
        val error = vm.errorMessage.value!!
        assert(error.startsWith("No se pudo conectar con POS-58")) { error }
        show(error).assertIsDisplayed()
        show("Ninguna impresora conectada").assertIsDisplayed()
        assertEquals(ConnectionStatus.DISCONNECTED, vm.connectionState.value)
        // After the failure, no socket to POS may stay open.
        assertEquals(0, ThermalPrinters.openSockets(POS))
    }

    @Test
    fun reconnectsAtStartUpAndAfterLostLink() {
        // Seeds the last-connected printer before launch, so the start-up reconnect targets POS
        // without a tap.
        app.getSharedPreferences("rawbt_printer_prefs", Context.MODE_PRIVATE).edit()
            .putString("last_connected_mac", POS).putString("last_connected_name", "POS-58").commit()
        launch()
        idleUntil { vm.connectionState.value == ConnectionStatus.CONNECTED }
        show("Impresora conectada").assertIsDisplayed()
        compose.onNode(hasText("POS-58") and !hasClickAction()).assertIsDisplayed()

        // A lost link (the system's ACL broadcast) starts the reconnect loop, which links again.
        loseLink(POS)
        // Checked right away: loseLink has already idled the main looper, so the app has handled
        // the broadcast.
        assertNotEquals(ConnectionStatus.CONNECTED, vm.connectionState.value)
        idleUntil { vm.connectionState.value == ConnectionStatus.CONNECTED }
    }

    @Test
    fun manualConnectDuringReconnectKeepsItsLink() {
        launch()
        connect("POS-58")
        // The reconnect loop's first attempt hangs while the printer, still off, refuses it.
        val refusing = CountDownLatch(1)
        val release = CountDownLatch(1)
        ThermalPrinters.setPowered(POS, false)
        // The hook clears itself, so only the loop's first attempt blocks. It signals the test,
        // then waits up to 20 s for release.
        ThermalPrinters.whileConnecting = {
            ThermalPrinters.whileConnecting = null
            refusing.countDown()
            release.await(20, TimeUnit.SECONDS)
        }
        loseLink(POS)
        // Ensures the loop is inside its attempt before the manual connect races it.
        assertTrue(refusing.await(20, TimeUnit.SECONDS))

        ThermalPrinters.setPowered(POS, true)
        vm.connectDevice(BluetoothPrinterDevice("POS-58", POS, isBonded = true))
        idleUntil { vm.connectionState.value == ConnectionStatus.CONNECTED }
        // Lets the hung attempt continue only after the manual link is up.
        release.countDown()
        // Gives the released attempt time to finish on its own thread before the state is checked.
        Thread.sleep(1000)
        compose.waitForIdle()
        // The cancelled loop neither drops the manual link nor links again.
        assertEquals(ConnectionStatus.CONNECTED, vm.connectionState.value)
        // Two links: the one made by connect("POS-58") and the manual one. The released attempt
        // must add none.
        assertEquals(2, ThermalPrinters.links(POS))
    }

    private companion object {
        const val MPT = "00:11:22:33:44:01"
        const val POS = "00:11:22:33:44:02"
        const val RPP = "00:11:22:33:44:03"
    }
}
