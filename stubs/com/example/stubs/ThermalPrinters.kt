/*
 * Stands in for the Bluetooth ESC/POS thermal printers (a device the machine lacks) and the radio
 * that reaches them. ThermalPrinters holds the printers a test sets up; the shadows below are
 * registered in robolectric.properties and make the app's unchanged BluetoothAdapter,
 * BluetoothDevice and BluetoothSocket calls reach them: bonded printers show in bondedDevices,
 * nearby ones are reported by a discovery, every socket connects to its own printer, and every
 * byte written to a connected socket is appended to that printer's record. Each printer counts its
 * sockets not yet closed and its links made. Nothing blocks, unless a test's whileConnecting does.
 */
package com.example.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket
import org.robolectric.util.ReflectionHelpers

object ThermalPrinters {

    internal class Printer(val address: String, var name: String, @Volatile var bonded: Boolean) {
        @Volatile var powered = true
        val received = ByteArrayOutputStream()
        val openSockets = AtomicInteger()
        val links = AtomicInteger()
    }

    /** Runs inside every socket connect, once its outcome is settled, for as long as it takes. */
    @Volatile var whileConnecting: (() -> Unit)? = null

    // Keyed by upper-case address, in the order the printers were added.
    private val printers = LinkedHashMap<String, Printer>()

    /** Forgets all printers, their records and states. */
    @Synchronized
    fun reset() {
        printers.clear()
        whileConnecting = null
    }

    /** A bonded printer, switched on. */
    @Synchronized
    fun pair(address: String, name: String) {
        val printer = printers.getOrPut(address.uppercase()) { Printer(address.uppercase(), name, true) }
        printer.name = name
        printer.bonded = true
    }

    /** An unpaired device in range, switched on, which a discovery reports. */
    @Synchronized
    fun addNearby(address: String, name: String) {
        printers.getOrPut(address.uppercase()) { Printer(address.uppercase(), name, false) }.name = name
    }

    /** A switched-off printer refuses connections and fails writes on a link already open. */
    @Synchronized
    fun setPowered(address: String, on: Boolean) {
        val printer = printers[address.uppercase()] ?: throw IllegalArgumentException("No printer $address")
        printer.powered = on
    }

    /** Every byte the printer received, in order. */
    fun received(address: String): ByteArray {
        val printer = find(address) ?: return ByteArray(0)
        return synchronized(printer.received) { printer.received.toByteArray() }
    }

    /** Sockets made for the printer and not closed. */
    fun openSockets(address: String): Int = find(address)?.openSockets?.get() ?: 0

    /** Connections the printer accepted. */
    fun links(address: String): Int = find(address)?.links?.get() ?: 0

    @Synchronized
    internal fun find(address: String?): Printer? = address?.let { printers[it.uppercase()] }

    @Synchronized
    internal fun bonded(): List<Printer> = printers.values.filter { it.bonded }

    @Synchronized
    internal fun nearby(): List<Printer> = printers.values.filter { !it.bonded && it.powered }
}

/** The adapter: bonded printers join the bonded set, and a discovery reports nearby ones. */
@Implements(BluetoothAdapter::class)
class ShadowPrinterAdapter : ShadowBluetoothAdapter() {
    @RealObject
    private lateinit var adapter: BluetoothAdapter
    private val mainHandler = Handler(Looper.getMainLooper())
    private val finishDiscovery = Runnable { finishDiscovery() }

    @Implementation
    override fun getBondedDevices(): Set<BluetoothDevice>? {
        val set = super.getBondedDevices() ?: return null
        return set + ThermalPrinters.bonded().map { adapter.getRemoteDevice(it.address) }
    }

    /**
     * Like the real adapter: DISCOVERY_STARTED, one ACTION_FOUND per device in range, and
     * DISCOVERY_FINISHED when the inquiry ends about 12 seconds later (main looper clock) or when
     * cancelDiscovery stops it.
     */
    @Implementation
    override fun startDiscovery(): Boolean {
        if (!isEnabled()) return false
        mainHandler.removeCallbacks(finishDiscovery)
        super.startDiscovery()
        val app = RuntimeEnvironment.getApplication()
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED))
        for (printer in ThermalPrinters.nearby()) {
            app.sendBroadcast(
                Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(printer.address))
                    .putExtra(BluetoothDevice.EXTRA_NAME, printer.name)
                    .putExtra(BluetoothDevice.EXTRA_RSSI, (-60).toShort())
            )
        }
        mainHandler.postDelayed(finishDiscovery, 12_000)
        return true
    }

    @Implementation
    override fun cancelDiscovery(): Boolean {
        if (isDiscovering()) finishDiscovery()
        return true
    }

    private fun finishDiscovery() {
        mainHandler.removeCallbacks(finishDiscovery)
        super.cancelDiscovery()
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
    }
}

/** A device: its name and bond state come from its printer, and each socket call makes a fresh socket. */
@Implements(BluetoothDevice::class)
class ShadowPrinterDevice : ShadowBluetoothDevice() {
    @RealObject
    private lateinit var device: BluetoothDevice

    @Implementation
    override fun getName(): String? {
        val name = super.getName()
        return ThermalPrinters.find(device.address)?.name ?: name
    }

    @Implementation
    override fun getBondState(): Int {
        val state = super.getBondState()
        val printer = ThermalPrinters.find(device.address) ?: return state
        return if (printer.bonded) BluetoothDevice.BOND_BONDED else BluetoothDevice.BOND_NONE
    }

    @Implementation
    override fun createRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket = newSocket(secure = true)

    @Implementation
    fun createInsecureRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket = newSocket(secure = false)

    @Implementation
    fun createInsecureRfcommSocket(port: Int): BluetoothSocket = newSocket(secure = false)

    @Implementation
    fun createRfcommSocket(port: Int): BluetoothSocket = newSocket(secure = true)

    private fun newSocket(secure: Boolean): BluetoothSocket {
        val socket = Shadow.newInstanceOf(BluetoothSocket::class.java)
        ReflectionHelpers.setField(socket, "mDevice", device)
        Shadow.extract<ShadowPrinterSocket>(socket).let {
            it.address = device.address
            it.secure = secure
        }
        ThermalPrinters.find(device.address)?.openSockets?.incrementAndGet()
        return socket
    }
}

/** An RFCOMM socket to one printer; its output stream appends to that printer's record. */
@Implements(BluetoothSocket::class)
class ShadowPrinterSocket : ShadowBluetoothSocket() {
    @Volatile internal var address: String? = null
    @Volatile internal var secure = true
    @Volatile private var connected = false
    @Volatile private var closed = false

    private val output = object : OutputStream() {
        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

        override fun write(b: ByteArray, off: Int, len: Int) {
            if (closed) throw IOException("socket closed")
            if (!connected) throw IOException("socket not connected")
            val printer = ThermalPrinters.find(address)
            if (printer == null || !printer.powered) throw IOException("Broken pipe")
            synchronized(printer.received) { printer.received.write(b, off, len) }
        }
    }

    @Implementation
    override fun connect() {
        if (closed) throw IOException("socket closed")
        val printer = ThermalPrinters.find(address)?.takeIf { it.powered }
        ThermalPrinters.whileConnecting?.invoke()
        if (printer == null) {
            throw IOException("read failed, socket might closed or timeout, read ret: -1")
        }
        // A secure link to an unpaired device pairs it, as the system does on a real phone.
        if (secure) printer.bonded = true
        connected = true
        printer.links.incrementAndGet()
    }

    @Implementation
    override fun isConnected(): Boolean = connected && !closed

    @Implementation
    override fun getOutputStream(): OutputStream = output

    @Implementation
    override fun close() {
        if (!closed) ThermalPrinters.find(address)?.openSockets?.decrementAndGet()
        closed = true
        connected = false
    }
}
