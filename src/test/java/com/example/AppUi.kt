package com.example

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.example.model.BluetoothPrinterDevice
import com.example.stubs.ThermalPrinters
import com.example.ui.MainViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Shared steps of the UI tests that print through MainActivity and its real view model. */
internal typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

internal const val ADDR = "00:11:22:33:44:55"
internal const val PRINTER = "MPT-II"

/** Outer rule: a clean app with one paired printer, before the activity starts. */
internal class FreshApp : ExternalResource() {
    override fun before() {
        TestEnv.resetApp()
        ThermalPrinters.pair(ADDR, PRINTER)
    }
}

internal val AppRule.vm get() = ViewModelProvider(activity)[MainViewModel::class.java]

internal fun AppRule.await(condition: () -> Boolean) = waitUntil(20_000, condition)

/**
 * Waits for the app's own work: runs the main looper until [condition] holds, without advancing
 * Compose's test clock. The app sets its flows on IO threads, where the test's composition resumes
 * their collectors; a clock advanced at that moment would run the next frame on that IO thread.
 */
internal fun idleUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "Condition still not met after $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

internal fun AppRule.shows(text: String) = await { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** Dismisses the snackbars (as the user would, or waiting for a short one) so that they cover nothing. */
internal fun ComposeTestRule.dismissStatus() {
    while (onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.Dismiss)).fetchSemanticsNodes().isNotEmpty()) {
        if (onAllNodesWithText("OK").fetchSemanticsNodes().isEmpty()) mainClock.advanceTimeBy(1000)
        else onNodeWithText("OK").performClick()
    }
}

internal fun AppRule.connectPrinter() {
    vm.connectDevice(BluetoothPrinterDevice(PRINTER, ADDR, isBonded = true))
    idleUntil { vm.connectedDevice.value != null }
}

internal fun AppRule.jobs() = runBlocking { vm.repository.recentJobs.first() }

/** Runs a print action and returns the bytes the printer received from it. */
internal fun AppRule.print(action: MainViewModel.() -> Unit): ByteArray {
    val from = printed().size
    vm.action()
    idleUntil { !vm.isPrinting.value }
    return printed().copyOfRange(from, printed().size)
}

internal fun printed() = ThermalPrinters.received(ADDR)

/** The system reports the printer's link lost (its ACL broadcast), as when it goes out of range. */
internal fun loseLink(address: String) {
    ApplicationProvider.getApplicationContext<Context>().sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        .putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)))
    shadowOf(Looper.getMainLooper()).idle()
}

internal fun hex(s: String) = s.split(" ").map { it.toInt(16).toByte() }.toByteArray()

internal fun ByteArray.has(part: ByteArray) =
    (0..size - part.size).any { i -> part.indices.all { this[i + it] == part[it] } }

internal fun ByteArray.text() = String(this, Charsets.ISO_8859_1)
