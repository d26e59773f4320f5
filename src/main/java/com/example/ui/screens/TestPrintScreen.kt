/*
 * The test print tab: direct printing actions of the view model (demo ticket, custom text with
 * its formatting options, barcode or QR in native or raster mode, a raw HEX command and the cash
 * drawer). Buttons are disabled while a job runs; the outcome arrives as the view model's status
 * message, which MainApp shows.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.model.BarcodeType
import com.example.model.SymbolPrintMode
import com.example.ui.MainViewModel

/**
 * FlowRow needs the opt-in. Form inputs live only in this screen's saveable state until a button
 * hands them to the view model in one call.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TestPrintScreen(viewModel: MainViewModel) {
    // Disables every action button and shows the progress bar while a job runs.
    val isPrinting by viewModel.isPrinting.collectAsState()
    // When null, the header shows the no-printer string. The buttons are not disabled for that;
    // only isPrinting gates them.
    val connectedDevice by viewModel.connectedDevice.collectAsState()

    // rememberSaveable keeps the typed values and options across configuration changes such as
    // rotation. They reach the view model only on a button press.
    var text by rememberSaveable { mutableStateOf("") }
    var isCentered by rememberSaveable { mutableStateOf(false) }
    var isRightAligned by rememberSaveable { mutableStateOf(false) }
    var isBold by rememberSaveable { mutableStateOf(false) }
    var isDoubleSize by rememberSaveable { mutableStateOf(false) }
    var isUnderline by rememberSaveable { mutableStateOf(false) }
    var symbolData by rememberSaveable { mutableStateOf("") }
    // The enum values are saved as they are. They start as QR in native ESC/POS mode.
    var symbolType by rememberSaveable { mutableStateOf(BarcodeType.QR) }
    var symbolMode by rememberSaveable { mutableStateOf(SymbolPrintMode.NATIVE_ESC_POS) }
    var hex by rememberSaveable { mutableStateOf("") }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            connectedDevice?.displayName ?: stringResource(R.string.no_printer_connected),
            style = MaterialTheme.typography.titleSmall
        )
        if (isPrinting) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())

        Button(
            onClick = { viewModel.printDemoTicket() },
            enabled = !isPrinting,
            modifier = Modifier.fillMaxWidth()
        ) { Text(stringResource(R.string.print_test_ticket)) }

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.print_custom_text), style = MaterialTheme.typography.titleMedium)
                // At least three lines tall. The text goes to printCustomText unchanged, including
                // any line breaks.
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    label = { Text("Texto") },
                    minLines = 3,
                    modifier = Modifier.fillMaxWidth()
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Centred and right-aligned exclude each other.
                    FilterChip(isCentered, { isCentered = !isCentered; if (isCentered) isRightAligned = false }, { Text("Centrado") })
                    // Turning one alignment chip off leaves the other as it is, so both can be
                    // off, but never both on.
                    FilterChip(isRightAligned, { isRightAligned = !isRightAligned; if (isRightAligned) isCentered = false }, { Text("Derecha") })
                    FilterChip(isBold, { isBold = !isBold }, { Text("Negrita") })
                    FilterChip(isDoubleSize, { isDoubleSize = !isDoubleSize }, { Text("Doble tamaño") })
                    FilterChip(isUnderline, { isUnderline = !isUnderline }, { Text("Subrayado") })
                }
                // Passes the text and all five flags as they stand. The screen does not check for
                // empty text; the view model decides.
                Button(
                    onClick = { viewModel.printCustomText(text, isCentered, isRightAligned, isBold, isDoubleSize, isUnderline) },
                    enabled = !isPrinting
                ) { Text("Imprimir texto") }
            }
        }

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.print_barcode_qr), style = MaterialTheme.typography.titleMedium)
                OutlinedTextField(
                    value = symbolData,
                    onValueChange = { symbolData = it },
                    label = { Text("Valor del código") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Clicking assigns the type rather than toggling it, so one type chip is
                    // always selected, and clicking it again keeps it.
                    BarcodeType.entries.forEach { type ->
                        FilterChip(symbolType == type, { symbolType = type }, { Text(type.label) })
                    }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Same single-choice pattern for the print mode.
                    SymbolPrintMode.entries.forEach { mode ->
                        FilterChip(symbolMode == mode, { symbolMode = mode }, { Text(mode.label) })
                    }
                }
                // Sends the value, type and mode together. Validating the value against the type
                // is left to printSymbol.
                Button(
                    onClick = { viewModel.printSymbol(symbolData, symbolType, symbolMode) },
                    enabled = !isPrinting
                ) { Text("Imprimir código") }
            }
        }

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Comando ESC/POS en HEX", style = MaterialTheme.typography.titleMedium)
                // Free text. Parsing the hex is left to sendRawHex, and the label shows the
                // space-separated pair format.
                OutlinedTextField(
                    value = hex,
                    onValueChange = { hex = it },
                    label = { Text("HEX (ej. 1B 40 0A)") },
                    modifier = Modifier.fillMaxWidth()
                )
                Button(onClick = { viewModel.sendRawHex(hex) }, enabled = !isPrinting) { Text("Enviar HEX") }
            }
        }

        // Gated by isPrinting like the other actions, so the drawer can't be opened while a job
        // runs.
        OutlinedButton(
            onClick = { viewModel.openCashDrawer() },
            enabled = !isPrinting,
            modifier = Modifier.fillMaxWidth()
        ) { Text(stringResource(R.string.open_drawer)) }
    }
}
