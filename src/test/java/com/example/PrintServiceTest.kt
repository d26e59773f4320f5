package com.example

import android.bluetooth.BluetoothManager
import android.content.Context
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.service.RawBTPrintService
import com.example.stubs.PrintSpooler
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

@RunWith(AndroidJUnit4::class)
class PrintServiceTest {
    @Test
    fun discovery() {
        val service = Robolectric.setupService(RawBTPrintService::class.java)
        val adapter = (service.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")))
        val spooler = PrintSpooler(service)
        spooler.discover().forEach { println("P: $it") }
        println("V: " + spooler.validate("bt:AA:BB:CC:DD:EE:FF"))
    }
}
