/*
 * Shared pieces of the screens: the card that shows one Bluetooth printer in the device lists.
 */
package com.example.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.model.BluetoothPrinterDevice
import com.example.ui.theme.statusConnected

// One printer row: name, address, signal when known, and its connection state; tapping it connects.
@Composable
fun PrinterItemCard(
    device: BluetoothPrinterDevice,
    isConnecting: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Card(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clickable(enabled = !isConnecting, onClick = onClick)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(device.displayName, style = MaterialTheme.typography.titleMedium)
                Text(device.address, style = MaterialTheme.typography.bodySmall)
                device.rssi?.let { Text("Señal: $it dBm", style = MaterialTheme.typography.bodySmall) }
            }
            when {
                isConnecting -> {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp))
                    Text(stringResource(R.string.connecting), modifier = Modifier.padding(start = 8.dp))
                }
                device.isConnected -> Text(stringResource(R.string.connected), color = statusConnected)
                else -> Text(stringResource(R.string.connect), color = MaterialTheme.colorScheme.primary)
            }
        }
    }
}
