/*
 * The app's single screen: a top bar, the Bluetooth permission card while permissions are
 * missing, four tabs (devices, PDF, test print, settings) and the view model's status message,
 * shown in a snackbar until the user dismisses it or a newer message replaces it.
 */
package com.example

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.example.ui.MainViewModel
import com.example.ui.screens.DevicesScreen
import com.example.ui.screens.PdfPrintScreen
import com.example.ui.screens.SettingsScreen
import com.example.ui.screens.TestPrintScreen

private const val TAB_PDF = 1

private val bluetoothPermissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
    arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
} else {
    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainApp(viewModel: MainViewModel) {
    val context = LocalContext.current
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }
    val snackbarHostState = remember { SnackbarHostState() }
    val statusMessage by viewModel.statusMessage.collectAsState()
    val pdfInfo by viewModel.pdfInfo.collectAsState()
    val sharedFileReceived = stringResource(R.string.shared_file_received)

    fun permissionsGranted() = bluetoothPermissions.all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }
    var hasPermissions by remember { mutableStateOf(permissionsGranted()) }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        hasPermissions = permissionsGranted()
        if (hasPermissions) {
            viewModel.bluetoothManager.checkBluetoothStatus()
            viewModel.bluetoothManager.refreshPairedDevices()
        }
    }

    // A document received while another tab is open (shared or opened with the app) brings the
    // PDF tab forward.
    LaunchedEffect(pdfInfo) {
        if (pdfInfo != null && selectedTab != TAB_PDF) {
            selectedTab = TAB_PDF
            snackbarHostState.showSnackbar(sharedFileReceived, duration = SnackbarDuration.Short)
        }
    }

    LaunchedEffect(statusMessage) {
        val message = statusMessage ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(message, actionLabel = "OK", duration = SnackbarDuration.Indefinite)
        viewModel.clearStatusMessage()
    }

    Scaffold(
        topBar = {
            TopAppBar(title = {
                Column {
                    Text(stringResource(R.string.app_name))
                    Text(stringResource(R.string.app_tagline), style = MaterialTheme.typography.bodySmall)
                }
            })
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            if (!hasPermissions) {
                Card(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(stringResource(R.string.permission_required_title), style = MaterialTheme.typography.titleMedium)
                        Text(stringResource(R.string.permission_required_desc))
                        Button(onClick = { permissionLauncher.launch(bluetoothPermissions) }) {
                            Text(stringResource(R.string.grant_permissions))
                        }
                    }
                }
            }
            TabRow(selectedTabIndex = selectedTab) {
                listOf(R.string.tab_devices, R.string.tab_print_pdf, R.string.tab_test_print, R.string.tab_settings)
                    .forEachIndexed { index, title ->
                        Tab(
                            selected = selectedTab == index,
                            onClick = { selectedTab = index },
                            text = { Text(stringResource(title)) }
                        )
                    }
            }
            when (selectedTab) {
                0 -> DevicesScreen(viewModel)
                TAB_PDF -> PdfPrintScreen(viewModel)
                2 -> TestPrintScreen(viewModel)
                else -> SettingsScreen(viewModel)
            }
        }
    }
}
