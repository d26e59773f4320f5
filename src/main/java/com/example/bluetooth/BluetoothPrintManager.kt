/*
 * Keeps one RFCOMM socket to a Bluetooth printer open and publishes its connection status, device
 * lists, errors and settings as StateFlows. A broadcast receiver registered in init turns
 * discovery results, adapter on/off changes and link drops into updates of those flows. Any lost
 * link goes through onConnectionLost, which closes the socket and starts the reconnect loop.
 * connect tries four socket strategies in turn, stores the socket and its stream, and saves the
 * printer's address in preferences, where init, triggerAutoReconnect and getPreferredPrinterMac
 * read it back. sendData writes through the stored stream under a mutex, and a watchdog coroutine
 * checks the socket every 15 seconds.
 */
package com.example.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import com.example.model.BluetoothPrinterDevice
import com.example.model.ConnectionStatus
import com.example.printer.EscPosStreamFramer
import com.example.service.PrinterKeepAliveService
import java.io.OutputStream
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * BluetoothPrintManager - keeps a Bluetooth SPP socket to the printer open
 * until manual disconnection, with auto-reconnect and a watchdog.
 */
@SuppressLint("MissingPermission")
class BluetoothPrintManager private constructor(private val context: Context) {

    private val TAG = "BluetoothPrintManager"
    /**
     * The SupervisorJob lets the startup connect, the reconnect loop and the watchdog fail on
     * their own without cancelling each other; Dispatchers.IO suits the blocking socket calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * The safe cast gives null where no Bluetooth service exists; getBluetoothAdapter then returns
     * null and every public operation returns early or fails.
     */
    private val bluetoothManager: BluetoothManager? = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    /**
     * Holds four keys: keep_alive_enabled, auto_reconnect_enabled, last_connected_mac and
     * last_connected_name; the last two are written only by a successful connect.
     */
    private val prefs = context.getSharedPreferences("rawbt_printer_prefs", Context.MODE_PRIVATE)

    /**
     * The standard Serial Port Profile UUID, used by the first two connection strategies in
     * connect.
     */
    private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /**
     * Serializes sendData calls so bytes from two print jobs never interleave on the single output
     * stream.
     */
    private val printMutex = Mutex()

    // Active persistent socket objects
    private var activeSocket: BluetoothSocket? = null
    /**
     * Null whenever no socket is open: connect sets it and closeSocketQuietly clears it, and
     * sendData treats null as "not connected".
     */
    private var activeOutputStream: OutputStream? = null
    /**
     * The running auto-reconnect loop, if any; connect compares it with the caller's Job so the
     * loop never cancels itself.
     */
    private var reconnectJob: Job? = null

    // --- Observable State Properties ---
    private val _connectionState = MutableStateFlow(ConnectionStatus.DISCONNECTED)
    /**
     * CONNECTED is set only after a socket connects or an existing matching socket is reused;
     * onConnectionLost and disconnect reset it to DISCONNECTED.
     */
    val connectionState: StateFlow<ConnectionStatus> = _connectionState.asStateFlow()

    private val _connectedDevice = MutableStateFlow<BluetoothPrinterDevice?>(null)
    /**
     * Only disconnect clears this; after a lost link it still holds the last printer, which the
     * ACL handler and refreshPairedDevices compare against.
     */
    val connectedDevice: StateFlow<BluetoothPrinterDevice?> = _connectedDevice.asStateFlow()

    private val _pairedDevices = MutableStateFlow<List<BluetoothPrinterDevice>>(emptyList())
    /**
     * Rebuilt from the adapter's bonded set by refreshPairedDevices, with isConnected marking the
     * entry that matches connectedDevice.
     */
    val pairedDevices: StateFlow<List<BluetoothPrinterDevice>> = _pairedDevices.asStateFlow()

    private val _discoveredDevices = MutableStateFlow<List<BluetoothPrinterDevice>>(emptyList())
    /**
     * Cleared at each startScan and filled by ACTION_FOUND, with one entry per address.
     */
    val discoveredDevices: StateFlow<List<BluetoothPrinterDevice>> = _discoveredDevices.asStateFlow()

    private val _isScanning = MutableStateFlow(false)
    /**
     * Set by startScan and stopScan, and also by the discovery started/finished broadcasts, so it
     * follows scans started elsewhere too.
     */
    val isScanning: StateFlow<Boolean> = _isScanning.asStateFlow()

    private val _isBluetoothEnabled = MutableStateFlow(false)
    val isBluetoothEnabled: StateFlow<Boolean> = _isBluetoothEnabled.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    /**
     * Last user-facing error text; connect clears it when an attempt begins and clearError clears
     * it on request.
     */
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    // Settings state
    private val _keepAliveEnabled = MutableStateFlow(prefs.getBoolean("keep_alive_enabled", true))
    /**
     * Read once from prefs with a default of true; it gates the keep-alive service, the watchdog
     * checks and whether cleanup disconnects.
     */
    val keepAliveEnabled: StateFlow<Boolean> = _keepAliveEnabled.asStateFlow()

    private val _autoReconnectEnabled = MutableStateFlow(prefs.getBoolean("auto_reconnect_enabled", true))
    /**
     * Defaults to true; triggerAutoReconnect and the startup connect in init do nothing while it
     * is false.
     */
    val autoReconnectEnabled: StateFlow<Boolean> = _autoReconnectEnabled.asStateFlow()

    // Bluetooth Broadcast Receiver
    private val bluetoothReceiver = object : BroadcastReceiver() {
        // The whole body sits in one try so a failing Bluetooth call only logs and never crashes
        // the broadcast delivery.
        override fun onReceive(ctx: Context, intent: Intent?) {
            val safeIntent = intent ?: return
            try {
                when (safeIntent.action) {
                    BluetoothDevice.ACTION_FOUND -> {
                        // API 33 added the typed getParcelableExtra overload, and older versions
                        // need the deprecated untyped one.
                        val device: BluetoothDevice? = try {
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                                safeIntent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                            } else {
                                @Suppress("DEPRECATION")
                                safeIntent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                            }
                        } catch (e: Exception) {
                            Log.w(TAG, "Error getting device from intent", e)
                            null
                        }
                        // Short.MIN_VALUE marks a missing RSSI and is turned into null when the
                        // device entry is built.
                        val rssi: Short = try {
                            safeIntent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE)
                        } catch (e: Exception) {
                            Short.MIN_VALUE
                        }
                        if (device != null) {
                            val deviceAddress = try { device.address } catch (e: Exception) { null }
                            // This return leaves onReceive entirely, so a device with no readable
                            // address is never listed.
                            if (deviceAddress == null) return
                            val deviceName = try { device.name } catch (e: Exception) { null } ?: "Dispositivo Bluetooth"
                            val isAlreadyBonded = try {
                                device.bondState == BluetoothDevice.BOND_BONDED
                            } catch (e: Exception) { false }
                            val printDev = BluetoothPrinterDevice(
                                name = deviceName,
                                address = deviceAddress,
                                isBonded = isAlreadyBonded,
                                isConnected = false,
                                rssi = if (rssi != Short.MIN_VALUE) rssi else null
                            )
                            // Upsert by address ignoring case: a repeat report for an address
                            // already listed replaces that entry in place and keeps list order,
                            // and a new address is appended.
                            val currentList = _discoveredDevices.value.toMutableList()
                            val existingIndex = currentList.indexOfFirst { it.address.equals(deviceAddress, ignoreCase = true) }
                            if (existingIndex >= 0) {
                                currentList[existingIndex] = printDev
                            } else {
                                currentList.add(printDev)
                            }
                            // A new list is assigned instead of mutating the old one, because
                            // StateFlow only emits on assignment.
                            _discoveredDevices.value = currentList
                        }
                    }
                    BluetoothAdapter.ACTION_DISCOVERY_STARTED -> _isScanning.value = true
                    BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> _isScanning.value = false
                    // Any state other than STATE_ON counts as off, including the turning-on and
                    // turning-off phases. For example, STATE_TURNING_ON runs onConnectionLost, and
                    // the reconnect loop then waits until STATE_ON.
                    BluetoothAdapter.ACTION_STATE_CHANGED -> {
                        val state = safeIntent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                        val active = state == BluetoothAdapter.STATE_ON
                        _isBluetoothEnabled.value = active
                        if (active) {
                            // Paired devices are reloaded first so the lists are current before
                            // the reconnect loop connects.
                            refreshPairedDevices()
                            // Try to reconnect to last printer on Bluetooth On
                            triggerAutoReconnect()
                        } else {
                            onConnectionLost()
                        }
                    }
                    // Link drops of other devices are ignored; only the printer held in
                    // connectedDevice triggers the loss handling.
                    BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                        val device: BluetoothDevice? = try {
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                                safeIntent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                            } else {
                                @Suppress("DEPRECATION")
                                safeIntent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                            }
                        } catch (e: Exception) { null }
                        if (device?.address == _connectedDevice.value?.address) {
                            Log.w(TAG, "Bluetooth device disconnected: ${device?.address}")
                            onConnectionLost()
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error in bluetooth onReceive", e)
            }
        }
    }

    /**
     * Guards unregisterReceiver in cleanup, which would throw for a receiver that was never
     * registered.
     */
    private var isReceiverRegistered = false

    /**
     * Order matters: the receiver is registered first so state changes during setup are caught,
     * then the status and paired list are loaded, then a startup connect is scheduled and the
     * watchdog starts.
     */
    init {
        try {
            val filter = IntentFilter().apply {
                addAction(BluetoothDevice.ACTION_FOUND)
                addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
                addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
                addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
                addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                // From API 33 the overload with an explicit export flag is used.
                context.registerReceiver(bluetoothReceiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                context.registerReceiver(bluetoothReceiver, filter)
            }
            isReceiverRegistered = true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to register Bluetooth broadcast receiver", e)
        }

        checkBluetoothStatus()
        refreshPairedDevices()

        // Automatically attempt background connection to the last printer when the manager is created
        if (_autoReconnectEnabled.value) {
            val savedMac = prefs.getString("last_connected_mac", null)
            val savedName = prefs.getString("last_connected_name", null)
            // This makes only one attempt. If it fails, connect's catch calls onConnectionLost,
            // which starts the repeating reconnect loop.
            if (!savedMac.isNullOrEmpty()) {
                scope.launch {
                    delay(1000) // Give OS a bit of spacing
                    connectByAddress(savedMac, savedName ?: "Impresora")
                }
            }
        }

        // Start heartbeat checker to ensure persistent connection
        startWatchdog()
    }

    /**
     * Retorna el [BluetoothAdapter] obtenido desde BluetoothManager, o null si no existe.
     */
    private fun getBluetoothAdapter(): BluetoothAdapter? = bluetoothManager?.adapter

    // --- Settings Operations (Toggle Keep Alive / Auto Reconnect) ---
    fun setKeepAliveEnabled(enabled: Boolean) {
        // The setting is persisted at once. The service starts now only when a printer is already
        // connected; otherwise connect starts it after the next success.
        _keepAliveEnabled.value = enabled
        prefs.edit().putBoolean("keep_alive_enabled", enabled).apply()
        if (enabled && _connectionState.value == ConnectionStatus.CONNECTED) {
            PrinterKeepAliveService.start(context)
        } else if (!enabled) {
            PrinterKeepAliveService.stop(context)
        }
    }

    fun setAutoReconnectEnabled(enabled: Boolean) {
        _autoReconnectEnabled.value = enabled
        prefs.edit().putBoolean("auto_reconnect_enabled", enabled).apply()
        // Starting the loop is harmless when already connected, because its while condition ends
        // it before any attempt.
        if (enabled) {
            triggerAutoReconnect()
        }
    }

    // --- Bluetooth Status Check ---
    fun checkBluetoothStatus() {
        // Any exception, such as a missing permission, is reported as Bluetooth being off.
        val active = try {
            getBluetoothAdapter()?.isEnabled == true
        } catch (e: Exception) {
            false
        }
        _isBluetoothEnabled.value = active
    }

    // --- Paired Devices Refresh ---
    fun refreshPairedDevices() {
        // Without an adapter the list is left as it was; with a disabled adapter it is emptied
        // just below.
        val adapter = getBluetoothAdapter() ?: return
        try {
            if (!adapter.isEnabled) {
                _pairedDevices.value = emptyList()
                return
            }

            @Suppress("MissingPermission")
            val devicesSet = adapter.bondedDevices ?: emptySet()
            val printPairedDevices = devicesSet.map { bondedDevice ->
                val name = try { bondedDevice.name } catch (e: Exception) { null } ?: "Impresora Vinculada"
                val mac = try { bondedDevice.address } catch (e: Exception) { "00:00:00:00:00:00" }
                BluetoothPrinterDevice(
                    name = name,
                    address = mac,
                    isBonded = true,
                    isConnected = _connectionState.value == ConnectionStatus.CONNECTED &&
                        _connectedDevice.value?.address.equals(mac, ignoreCase = true)
                )
            }
            _pairedDevices.value = printPairedDevices
        } catch (e: SecurityException) {
            Log.w(TAG, "Missing permission for bonded devices", e)
            _errorMessage.value = "Conceda permisos de Bluetooth en Ajustes"
        } catch (e: Exception) {
            Log.e(TAG, "Error listing paired devices", e)
        }
    }

    // --- Start Scanning ---
    fun startScan() {
        val adapter = getBluetoothAdapter() ?: run {
            _errorMessage.value = "Bluetooth no está disponible en este dispositivo"
            return
        }
        try {
            if (!adapter.isEnabled) {
                _errorMessage.value = "Active el Bluetooth para buscar impresoras"
                return
            }
            // A running discovery is cancelled so that startDiscovery starts a fresh scan rather
            // than failing.
            if (adapter.isDiscovering) {
                adapter.cancelDiscovery()
            }
            // Cleared before starting so the list holds only this scan's results.
            _discoveredDevices.value = emptyList()
            val started = adapter.startDiscovery()
            // Taken from startDiscovery's return value; the DISCOVERY_STARTED and FINISHED
            // broadcasts keep it in step afterwards.
            _isScanning.value = started
            if (!started) {
                _errorMessage.value = "No se pudo iniciar el escaneo Bluetooth"
            }
        } catch (e: SecurityException) {
            _isScanning.value = false
            _errorMessage.value = "Permiso de Bluetooth/Ubicación requerido para escanear"
            Log.w(TAG, "SecurityException on startScan", e)
        } catch (e: Exception) {
            _isScanning.value = false
            _errorMessage.value = "Error al iniciar escaneo: ${e.message}"
            Log.e(TAG, "Exception on startScan", e)
        }
    }

    /**
     * isScanning is reset to false whether or not a discovery was running.
     */
    fun stopScan() {
        val adapter = getBluetoothAdapter() ?: return
        try {
            if (adapter.isDiscovering) {
                adapter.cancelDiscovery()
            }
            _isScanning.value = false
        } catch (e: Exception) {
            _isScanning.value = false
        }
    }

    // --- Connect to Printer Device ---
    suspend fun connect(device: BluetoothPrinterDevice): Result<Unit> {
    // Job of the caller, so an auto-reconnect loop does not cancel itself
    val callerJob = currentCoroutineContext()[Job]
    // Returns success, or a failure carrying a user-facing message, after possibly several
    // blocking connect attempts on the IO dispatcher. When the reconnect loop calls this through
    // connectByAddress, callerJob is reconnectJob, so the check below leaves the loop running. A
    // manual call from any other coroutine cancels the loop instead.
    return withContext(Dispatchers.IO) {
        val adapter = getBluetoothAdapter() ?: return@withContext Result.failure(Exception("Bluetooth no disponible"))
        if (!adapter.isEnabled) {
            return@withContext Result.failure(Exception("Active el Bluetooth antes de conectar"))
        }

        // getRemoteDevice accepts only upper-case colon-separated addresses, so input such as "
        // aa:bb:cc:dd:ee:ff " is trimmed and upper-cased first.
        val targetAddress = device.address.trim().uppercase()

        // If already connected to this exact address, return success immediately
        if (isPrinterConnected(targetAddress)) {
            Log.d(TAG, "Already connected to $targetAddress, reusing existing socket")
            _connectionState.value = ConnectionStatus.CONNECTED
            return@withContext Result.success(Unit)
        }

        // Cancel a pending auto-reconnect loop unless it is the caller
        if (reconnectJob !== callerJob) {
            reconnectJob?.cancel()
            reconnectJob = null
        }

        // Android recommends cancelling discovery before connecting, because discovery slows
        // RFCOMM connections.
        if (adapter.isDiscovering) {
            adapter.cancelDiscovery()
            delay(150)
        }
        stopScan()

        // Cleanup old sockets
        closeSocketQuietly()
        delay(150)

        // CONNECTING is published only after the old socket is closed, so observers never see
        // CONNECTING while a stale stream is still usable.
        _connectionState.value = ConnectionStatus.CONNECTING
        _errorMessage.value = null

        try {
            val remoteDevice = adapter.getRemoteDevice(targetAddress)

            // Holds the latest attempted socket so that each failed strategy can close it before
            // the next one starts.
            var connectedSocket: BluetoothSocket? = null
            var connectSucceeded = false

            // 1. Standard SPP UUID (Preferred)
            try {
                // Strategies run from most to least standard: secure SPP, insecure SPP, then two
                // reflective calls on port 1. The first one that connects wins.
                connectedSocket = remoteDevice.createRfcommSocketToServiceRecord(SPP_UUID)
                connectedSocket.connect()
                connectSucceeded = true
                Log.d(TAG, "Connected via Standard SPP UUID to $targetAddress")
            } catch (e: Exception) {
                Log.w(TAG, "Standard SPP UUID failed, trying Insecure SPP UUID", e)
                try {
                    connectedSocket?.close()
                } catch (e2: Exception) {}
                delay(100)
            }

            // 2. Insecure SPP UUID
            if (!connectSucceeded) {
                try {
                    connectedSocket = remoteDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID)
                    connectedSocket.connect()
                    connectSucceeded = true
                    Log.d(TAG, "Connected via Insecure SPP UUID to $targetAddress")
                } catch (e: Exception) {
                    Log.w(TAG, "Insecure SPP UUID failed, trying Reflection port 1", e)
                    try {
                        connectedSocket?.close()
                    } catch (e2: Exception) {}
                    delay(100)
                }
            }

            // 3. Reflection port 1 with insecure socket
            if (!connectSucceeded) {
                try {
                    // These socket factory methods are looked up by name on the device's runtime
                    // class, because they are outside the public API.
                    val method = remoteDevice.javaClass.getMethod("createInsecureRfcommSocket", Int::class.javaPrimitiveType)
                    connectedSocket = method.invoke(remoteDevice, 1) as BluetoothSocket
                    connectedSocket.connect()
                    connectSucceeded = true
                    Log.d(TAG, "Connected via Insecure Reflection Port 1 to $targetAddress")
                } catch (e: Exception) {
                    Log.w(TAG, "Insecure Reflection failed, trying Reflection createRfcommSocket port 1", e)
                    try {
                        connectedSocket?.close()
                    } catch (e2: Exception) {}
                    delay(100)
                }
            }

            // 4. Reflection port 1 (last fallback)
            if (!connectSucceeded) {
                try {
                    val method = remoteDevice.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                    connectedSocket = method.invoke(remoteDevice, 1) as BluetoothSocket
                    connectedSocket.connect()
                    connectSucceeded = true
                    Log.d(TAG, "Connected via Reflection Port 1 to $targetAddress")
                } catch (e: Exception) {
                    Log.e(TAG, "All connection strategies failed for $targetAddress", e)
                    try {
                        connectedSocket?.close()
                    } catch (e2: Exception) {}
                    // Only this last strategy's exception reaches the outer catch, so its message
                    // is the one the user sees.
                    throw e // Rethrow to outer handler
                }
            }

            // Successfully connected; a socket that another connect stored meanwhile is closed
            // before this one replaces it.
            closeSocketQuietly()
            activeSocket = connectedSocket
            // sendData relies on this stream being non-null exactly while a socket is held.
            activeOutputStream = connectedSocket?.outputStream

            // The stored device is marked connected and bonded whatever the caller passed in.
            _connectedDevice.value = device.copy(isConnected = true, isBonded = true)
            _connectionState.value = ConnectionStatus.CONNECTED

            // Save as preferred/last used in SharedPreferences
            prefs.edit()
                .putString("last_connected_mac", targetAddress)
                .putString("last_connected_name", device.displayName)
                .apply()

            // Update list states
            refreshPairedDevices()

            // Start Keepalive Service if enabled in settings
            if (_keepAliveEnabled.value) {
                PrinterKeepAliveService.start(context)
            }

            Result.success(Unit)

        } catch (e: CancellationException) {
            // A cancelled attempt (e.g. the reconnect loop stopped by a manual connect) is no
            // lost link: the loss path would close the socket the other connect opened.
            throw e
        } catch (e: Exception) {
            // On failure any partly opened socket is closed and the reconnect loop is requested.
            // When the loop itself is the caller, triggerAutoReconnect finds it active and
            // returns, and the loop retries after its 6-second wait.
            onConnectionLost()
            val errMsg = "No se pudo conectar con ${device.displayName}: ${e.localizedMessage ?: "Verifique que la impresora esté encendida"}"
            _errorMessage.value = errMsg
            Result.failure(Exception(errMsg))
        }
    }
    }

    // --- Preferred printer helpers ---
    fun getPreferredPrinterMac(): String? {
        // Resolution order: the saved address, then the first bonded device whose name contains a
        // keyword, then the first bonded device, and null when nothing is bonded.
        val saved = prefs.getString("last_connected_mac", null)
        if (!saved.isNullOrBlank()) return saved

        // If no preferred printer saved, find a bonded device matching printer keywords, else the first bonded one
        val paired = getBluetoothAdapter()?.bondedDevices ?: return null
        // Names are lower-cased before matching, so "Kitchen POS" matches "pos"; "bt" matches any
        // name containing those two letters.
        val keywords = listOf("print", "pos", "mpt", "rpp", "bt")

        val matched = paired.firstOrNull { d ->
            val name = (d.name ?: "").lowercase()
            keywords.any { kw -> name.contains(kw) }
        } ?: paired.firstOrNull()

        return matched?.address
    }

    fun getPreferredPrinterName(): String {
        // The fallback is needed twice: once for a missing key and once because getString is
        // nullable in Kotlin.
        return prefs.getString("last_connected_name", "Impresora Térmica") ?: "Impresora Térmica"
    }

    /**
     * Checks for an existing socket before building a device object, then lets connect repeat the
     * check on the normalized address.
     */
    suspend fun connectByAddress(address: String, name: String = "Impresora"): Result<Unit> {
        val targetAddress = address.trim().uppercase()
        if (isPrinterConnected(targetAddress)) {
            return Result.success(Unit)
        }

        val devObject = BluetoothPrinterDevice(
            name = name,
            address = targetAddress,
            isBonded = true,
            isConnected = false
        )
        return connect(devObject)
    }

    // --- Disconnect ---
    private fun closeSocketQuietly() {
        // Flush, stream close and socket close each have their own try, so a failing stream still
        // lets the socket close, and both fields end up null either way.
        try {
            activeOutputStream?.flush()
            activeOutputStream?.close()
        } catch (e: Exception) {}
        try {
            activeSocket?.close()
        } catch (e: Exception) {}
        activeOutputStream = null
        activeSocket = null
    }

    /**
     * The loop is cancelled first so it cannot reopen the socket just closed. The saved address
     * stays in prefs, so a restart or Bluetooth turning on still reconnects to it.
     */
    fun disconnect() {
        reconnectJob?.cancel()
        closeSocketQuietly()
        _connectedDevice.value = null
        _connectionState.value = ConnectionStatus.DISCONNECTED

        PrinterKeepAliveService.stop(context)
        refreshPairedDevices()
    }

    /**
     * Keeps connectedDevice set, unlike disconnect, so the ACL handler and the paired list still
     * know which printer was lost.
     */
    private fun onConnectionLost() {
        closeSocketQuietly()
        _connectionState.value = ConnectionStatus.DISCONNECTED
        refreshPairedDevices()

        // Trigger auto reconnection loop
        triggerAutoReconnect()
    }

    /**
     * Needs auto-reconnect enabled and a saved address; otherwise nothing starts.
     */
    private fun triggerAutoReconnect() {
        if (!_autoReconnectEnabled.value) return
        val mac = prefs.getString("last_connected_mac", null) ?: return
        val name = prefs.getString("last_connected_name", "Impresora") ?: "Impresora"

        // Only one loop runs at a time; later calls while it is active do nothing.
        if (reconnectJob?.isActive == true) return

        reconnectJob = scope.launch {
            Log.d(TAG, "Starting auto-reconnect loop for $mac")
            // Ends once any path reaches CONNECTED, for example a manual connect, when the user
            // turns auto-reconnect off, or when the job is cancelled.
            while (isActive && _autoReconnectEnabled.value && _connectionState.value != ConnectionStatus.CONNECTED) {
                // While the adapter is off, no attempt is made but the 6-second wait still
                // applies, so the loop polls until Bluetooth returns.
                if (getBluetoothAdapter()?.isEnabled == true) {
                    _connectionState.value = ConnectionStatus.CONNECTING
                    val res = connectByAddress(mac, name)
                    if (res.isSuccess) {
                        Log.i(TAG, "Auto-reconnected successfully to $mac")
                        break
                    }
                }
                delay(6000) // Try every 6 seconds
            }
        }
    }

    // --- Persistent Keep-Alive Watchdog ---
    private fun startWatchdog() {
        // Acts only when keep-alive is on and the state says CONNECTED; a missing or
        // no-longer-connected socket then goes through the same loss path as a broadcast.
        scope.launch {
            while (isActive) {
                delay(15000) // Check every 15 seconds
                if (_keepAliveEnabled.value && _connectionState.value == ConnectionStatus.CONNECTED) {
                    val sock = activeSocket
                    if (sock == null || !sock.isConnected) {
                        Log.w(TAG, "Watchdog detected disconnected socket, reconnecting...")
                        onConnectionLost()
                    }
                }
            }
        }
    }

    // --- Verify Connection Status for specific MAC ---
    fun isPrinterConnected(address: String? = null): Boolean {
        // Both the socket and the published state must agree. For example, a CONNECTED state with
        // activeSocket null gives false.
        val sockOk = activeSocket?.isConnected == true
        val stateOk = _connectionState.value == ConnectionStatus.CONNECTED

        if (address == null) {
            return sockOk && stateOk
        }

        val currentMac = _connectedDevice.value?.address?.trim() ?: ""
        // The comparison trims and ignores case, so "aa:bb:cc:dd:ee:ff" matches a stored
        // upper-case address.
        return sockOk && stateOk && currentMac.equals(address.trim(), ignoreCase = true)
    }

    // --- Send Data (Chunked / Buffered) ---
    suspend fun sendData(
        bytes: ByteArray,
        chunkSize: Int = 512,
        chunkDelayMs: Long = 35,
        onProgress: (Int, Int) -> Unit = { _, _ -> }
    ): Result<Unit> {
        // Sends bytes as frames from EscPosStreamFramer and pauses between frames. It reports
        // cumulative bytes written through onProgress and returns a failure when nothing is
        // connected or a write fails.
        return withContext(Dispatchers.IO) {
        printMutex.withLock {
            val stream = activeOutputStream
                ?: return@withLock Result.failure(Exception("Impresora no conectada. Conéctese a una impresora primero."))

            val total = bytes.size
            // Caller values are clamped: chunkSize 2048 becomes 512, 64 becomes 128, and a 10 ms
            // delay becomes 25 ms.
            val safeChunk = chunkSize.coerceIn(128, 512)
            val safeDelay = chunkDelayMs.coerceAtLeast(25L)
            var sentBytes = 0

            try {
                val frames = EscPosStreamFramer.frame(bytes, safeChunk)
                frames.forEachIndexed { index, frame ->
                    stream.write(frame)
                    stream.flush()
                    sentBytes += frame.size
                    onProgress(sentBytes, total)

                    // No pause follows the last frame. Raster frames wait at least 45 ms, so with
                    // the 35 ms default a raster frame waits 45 ms and a text frame 35 ms; with 60
                    // ms both wait 60 ms.
                    if (index < frames.lastIndex) {
                        val pause = if (EscPosStreamFramer.isRasterFrame(frame)) {
                            safeDelay.coerceAtLeast(45L)
                        } else {
                            safeDelay
                        }
                        delay(pause)
                    }
                }

                // A final wait after the last frame, before success is reported.
                delay(150)
                Result.success(Unit)
            } catch (e: Exception) {
                // The message carries how far the job got, such as "(1024/4096 bytes)".
                // onConnectionLost then closes the socket and starts the reconnect loop while the
                // mutex is still held.
                _errorMessage.value = "Error durante el envío de datos ($sentBytes/$total bytes): ${e.message}"
                onConnectionLost()
                Result.failure(e)
            }
        }
        }
    }

    fun clearError() {
        _errorMessage.value = null
    }

    /**
     * Unregisters the receiver; the socket is closed only when keep-alive is off, so with
     * keep-alive on the connection outlives this call.
     */
    fun cleanup() {
        if (isReceiverRegistered) {
            try {
                context.unregisterReceiver(bluetoothReceiver)
                isReceiverRegistered = false
            } catch (e: Exception) {
                // Ignore
            }
        }
        if (!_keepAliveEnabled.value) {
            disconnect()
        }
    }

    companion object {
        /**
         * Volatile makes a newly stored instance visible to threads that read it outside the lock.
         */
        @Volatile
        private var INSTANCE: BluetoothPrintManager? = null

        /**
         * Double-checked locking creates at most one manager. It keeps the application context so
         * that no Activity is retained by this long-lived object.
         */
        fun getInstance(context: Context): BluetoothPrintManager {
            return INSTANCE ?: synchronized(this) {
                val instance = INSTANCE ?: BluetoothPrintManager(context.applicationContext)
                INSTANCE = instance
                instance
            }
        }
    }
}
