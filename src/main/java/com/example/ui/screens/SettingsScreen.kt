/*
 * The settings tab: paper width, dithering, darkness, feed lines, auto cut and cash drawer (kept
 * by the view model and persisted through PrintSettingsManager), the keep-alive and auto-reconnect
 * switches of the Bluetooth manager, and the print history with its clear button.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.model.DitherAlgorithm
import com.example.model.PaperWidth
import com.example.ui.MainViewModel
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Upper bound of the feed-lines stepper. The plus button disables once the count reaches 10, and
 * the minus button's lower bound of 1 is set inline.
 */
private const val MAX_FEED_LINES = 10

/**
 * Collects each view model flow as Compose state, so any emission recomposes the list. Every
 * control writes back through a view model call and shows the new value only once the flow emits
 * it.
 */
@Composable
fun SettingsScreen(viewModel: MainViewModel) {
    val printSettings by viewModel.printSettings.collectAsState()
    val paperWidth by viewModel.selectedPaperWidth.collectAsState()
    val ditherAlgorithm by viewModel.selectedDitherAlgorithm.collectAsState()
    val darkness by viewModel.darknessMultiplier.collectAsState()
    val keepAlive by viewModel.keepAliveEnabled.collectAsState()
    val autoReconnect by viewModel.autoReconnectEnabled.collectAsState()
    val recentJobs by viewModel.recentJobs.collectAsState()
    // Remembered, so the formatter is built once for this composition instead of on each
    // recomposition. It is handed to every JobCard and uses the device locale.
    val format = remember { SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()) }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            SettingsCard(stringResource(R.string.paper_width)) {
                // One radio row per PaperWidth entry. A row is marked only when its entry equals
                // the collected width, so at most one is selected.
                PaperWidth.entries.forEach { width ->
                    ChoiceRow(selected = width == paperWidth, onClick = { viewModel.setPaperWidth(width) }) {
                        Text(width.label)
                    }
                }
            }
        }
        item {
            SettingsCard(stringResource(R.string.dithering_mode)) {
                // Same pattern as paper width, with each row showing the algorithm's title above
                // its smaller description.
                DitherAlgorithm.entries.forEach { algorithm ->
                    ChoiceRow(selected = algorithm == ditherAlgorithm, onClick = { viewModel.setDitherAlgorithm(algorithm) }) {
                        Column {
                            Text(algorithm.title)
                            Text(algorithm.description, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
        item {
            // Locale.US fixes the decimal separator as a dot whatever the device locale. A
            // multiplier of 1.0 reads "Oscuridad: 1.0x".
            SettingsCard("Oscuridad: ${String.format(Locale.US, "%.1f", darkness)}x") {
                // No steps are set, so the slider is continuous over 0.5 to 2.0. Each movement
                // calls setDarknessMultiplier, so one drag sends many intermediate values.
                Slider(
                    value = darkness,
                    onValueChange = { viewModel.setDarknessMultiplier(it) },
                    valueRange = 0.5f..2.0f
                )
            }
        }
        item {
            SettingsCard("Finalización") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.feed_lines), modifier = Modifier.weight(1f))
                    // Writes a copy of the settings with one line fewer, for example 3 → 2. It is
                    // enabled only above 1, so this button never reaches 0.
                    IconButton(
                        onClick = { viewModel.updateSettings(printSettings.copy(feedLinesAfterPrint = printSettings.feedLinesAfterPrint - 1)) },
                        enabled = printSettings.feedLinesAfterPrint > 1
                    ) { Icon(Icons.Default.Remove, contentDescription = "Menos líneas") }
                    Text("${printSettings.feedLinesAfterPrint}")
                    // Mirror of the minus button: 9 → 10, after which it disables at
                    // MAX_FEED_LINES.
                    IconButton(
                        onClick = { viewModel.updateSettings(printSettings.copy(feedLinesAfterPrint = printSettings.feedLinesAfterPrint + 1)) },
                        enabled = printSettings.feedLinesAfterPrint < MAX_FEED_LINES
                    ) { Icon(Icons.Default.Add, contentDescription = "Más líneas") }
                }
                // Each switch writes a copy of printSettings with only its own flag changed. The
                // other fields keep the values collected for this composition.
                SwitchRow(stringResource(R.string.auto_cut), printSettings.autoCutPaper) {
                    viewModel.updateSettings(printSettings.copy(autoCutPaper = it))
                }
                SwitchRow(stringResource(R.string.open_drawer), printSettings.openCashDrawer) {
                    viewModel.updateSettings(printSettings.copy(openCashDrawer = it))
                }
            }
        }
        item {
            SettingsCard("Conexión") {
                // Keep-alive and reconnect are separate flows with their own setters, not fields
                // of printSettings.
                SwitchRow("Mantener conexión activa", keepAlive) { viewModel.setKeepAliveEnabled(it) }
                SwitchRow("Reconexión automática", autoReconnect) { viewModel.setAutoReconnectEnabled(it) }
            }
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Historial de impresión", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                // Disabled when the history is empty, so clearing is offered only when there is
                // something to remove.
                TextButton(onClick = { viewModel.clearHistory() }, enabled = recentJobs.isNotEmpty()) {
                    Text("Borrar historial")
                }
            }
        }
        // Either the placeholder or the job cards form the rest of the list. Keys by job id keep
        // each card tied to its job when entries are added or cleared.
        if (recentJobs.isEmpty()) {
            item { Text("No hay trabajos de impresión", style = MaterialTheme.typography.bodyMedium) }
        } else {
            items(recentJobs, key = { it.id }) { job -> JobCard(job, format) }
        }
    }
}

/**
 * A full-width card whose content stacks vertically under the title, inside 12 dp padding.
 */
@Composable
private fun SettingsCard(title: String, content: @Composable () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

/**
 * The whole row takes the click with a radio role. The RadioButton's null onClick leaves it as
 * display only, so one tap target and one accessibility control remain.
 */
@Composable
private fun ChoiceRow(selected: Boolean, onClick: () -> Unit, label: @Composable () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().selectable(selected = selected, onClick = onClick, role = Role.RadioButton),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(selected = selected, onClick = null)
        label()
    }
}

/**
 * Same pattern with toggleable: a tap anywhere on the row passes the negated value to
 * onCheckedChange, and the Switch only displays it.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().toggleable(value = checked, onValueChange = onCheckedChange, role = Role.Switch),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}
