/*
 * The devices tab: Bluetooth status with a request to turn it on, the connected printer with its
 * disconnect button, the paired printers and the printers found by a scan. Each row is drawn by
 * PairedDeviceItemContent / NearbyDeviceItemContent, and tapping one connects it through the view
 * model.
 */
package com.example.ui.screens

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.model.BluetoothPrinterDevice
import com.example.model.ConnectionStatus
import com.example.ui.MainViewModel
import com.example.ui.theme.statusConnected
import com.example.ui.theme.statusDisconnected

// Rows of both lists are keyed by address, with a prefix per list so that a paired printer that a
// scan also finds does not use the same key twice.
private val pairedKey: (Any?) -> Any = { "paired_" + (it as BluetoothPrinterDevice).address }
private val nearbyKey: (Any?) -> Any = { "nearby_" + (it as BluetoothPrinterDevice).address }

@Suppress("UNCHECKED_CAST")
@Composable
fun DevicesScreen(viewModel: MainViewModel) {
    // The two states stay State objects: the row content reads them while drawing each row.
    val connectionStateHolder = viewModel.connectionState.collectAsState()
    val connectedDeviceHolder = viewModel.connectedDevice.collectAsState()
    val connectionState by connectionStateHolder
    val connectedDevice by connectedDeviceHolder
    val pairedDevices by viewModel.pairedDevices.collectAsState()
    val discoveredDevices by viewModel.discoveredDevices.collectAsState()
    val isScanning by viewModel.isScanning.collectAsState()
    val isBluetoothEnabled by viewModel.isBluetoothEnabled.collectAsState()
    val errorMessage by viewModel.errorMessage.collectAsState()

    // The manager's receiver follows the adapter, so the result itself is not needed.
    val enableBluetoothLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(stringResource(R.string.bluetooth_status), style = MaterialTheme.typography.titleMedium)
                    Text(
                        stringResource(if (isBluetoothEnabled) R.string.bluetooth_enabled else R.string.bluetooth_disabled),
                        color = if (isBluetoothEnabled) statusConnected else statusDisconnected
                    )
                    if (!isBluetoothEnabled) {
                        Button(onClick = {
                            enableBluetoothLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
                        }) {
                            Text(stringResource(R.string.enable_bluetooth))
                        }
                    }
                }
            }
        }

        item {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp)) {
                    val device = connectedDevice
                    if (device != null && connectionState == ConnectionStatus.CONNECTED) {
                        Text(stringResource(R.string.connected_printer), style = MaterialTheme.typography.titleMedium)
                        Text(device.displayName, color = statusConnected)
                        Text(device.address, style = MaterialTheme.typography.bodySmall)
                        OutlinedButton(onClick = { viewModel.disconnectDevice() }) {
                            Text(stringResource(R.string.disconnect))
                        }
                    } else {
                        Text(stringResource(R.string.no_printer_connected))
                    }
                    errorMessage?.let {
                        Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }

        item {
            Text(stringResource(R.string.paired_devices), style = MaterialTheme.typography.titleMedium)
        }
        if (pairedDevices.isEmpty()) {
            item { Text(stringResource(R.string.no_paired_found), style = MaterialTheme.typography.bodySmall) }
        }
        val paired = pairedDevices
        items(
            count = paired.size,
            key = PairedDevicesItemKey(pairedKey, paired),
            contentType = PairedDevicesItemContentType(PairedDevicesDefaultContentType, paired),
            itemContent = PairedDeviceItemContent(paired, viewModel, connectionStateHolder, connectedDeviceHolder)
                as @Composable LazyItemScope.(Int) -> Unit
        )

        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(stringResource(R.string.available_devices), style = MaterialTheme.typography.titleMedium)
                if (isScanning) {
                    OutlinedButton(onClick = { viewModel.stopScan() }) {
                        Text(stringResource(R.string.stop_scan))
                    }
                } else {
                    Button(onClick = { viewModel.scanDevices() }) {
                        Text(stringResource(R.string.scan_devices))
                    }
                }
            }
        }
        if (isScanning) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp))
                    Text(stringResource(R.string.scanning), modifier = Modifier.padding(start = 8.dp))
                }
            }
        }
        if (discoveredDevices.isEmpty()) {
            item { Text(stringResource(R.string.no_nearby_found), style = MaterialTheme.typography.bodySmall) }
        }
        val nearby = discoveredDevices
        items(
            count = nearby.size,
            key = NearbyDevicesItemKey(nearbyKey, nearby),
            contentType = NearbyDevicesItemContentType(NearbyDevicesDefaultContentType, nearby),
            itemContent = NearbyDeviceItemContent(nearby, viewModel, connectionStateHolder, connectedDeviceHolder)
                as @Composable LazyItemScope.(Int) -> Unit
        )
    }
}
