/*
 * The PDF tab: picks a document through the system picker, shows its name, size, page count and
 * the first page thumbnails, lets the user toggle pages (or select them all) and prints the
 * selection. Everything it shows comes from MainViewModel and every action calls it; the status
 * message is shown by MainApp's snackbar.
 */
package com.example.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.ui.MainViewModel

@Composable
fun PdfPrintScreen(viewModel: MainViewModel) {
    val pdfInfo by viewModel.pdfInfo.collectAsState()
    val selectedPages by viewModel.selectedPageIndices.collectAsState()
    val isPrinting by viewModel.isPrinting.collectAsState()
    val printProgress by viewModel.printProgress.collectAsState()

    // The system document picker, limited to PDFs; a cancelled pick returns null and loads nothing.
    val pickPdf = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) viewModel.loadDocumentUri(uri)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Button(
            onClick = { pickPdf.launch(arrayOf("application/pdf")) },
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletonsPdfPrintScreen.selectPdfButtonContent
        )

        val info = pdfInfo ?: return@Column

        Card(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = info.fileName,
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        text = "${info.fileSizeFormatted} • ${info.pageCount} pág.",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                IconButton(
                    onClick = { viewModel.clearPdf() },
                    content = ComposableSingletonsPdfPrintScreen.removeFileIcon
                )
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text("Páginas seleccionadas: ${selectedPages.size} de ${info.pageCount}")
            TextButton(
                onClick = { viewModel.selectAllPages() },
                content = ComposableSingletonsPdfPrintScreen.allPagesButtonContent
            )
        }

        // Only the first ten pages have thumbnails; pages past them stay selected as loaded.
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            info.pageThumbnails.take(10).forEachIndexed { index, thumbnail ->
                val selected = index in selectedPages
                Column(
                    modifier = Modifier
                        .width(90.dp)
                        .toggleable(value = selected, onValueChange = { viewModel.togglePageSelection(index) }),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Box {
                        Image(
                            bitmap = thumbnail.asImageBitmap(),
                            contentDescription = "Página ${index + 1}",
                            modifier = Modifier
                                .fillMaxWidth()
                                .border(
                                    if (selected) BorderStroke(2.dp, MaterialTheme.colorScheme.primary)
                                    else BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
                                )
                        )
                        if (selected) {
                            Box(
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .padding(4.dp)
                                    .size(20.dp)
                                    .background(MaterialTheme.colorScheme.primary, CircleShape),
                                contentAlignment = Alignment.Center
                            ) {
                                CompositionLocalProvider(
                                    LocalContentColor provides MaterialTheme.colorScheme.onPrimary,
                                    content = ComposableSingletonsPdfPrintScreen.checkIcon
                                )
                            }
                        }
                    }
                    Text("${index + 1}", style = MaterialTheme.typography.labelSmall)
                }
            }
        }

        if (isPrinting) {
            val (current, total) = printProgress
            LinearProgressIndicator(
                progress = { if (total > 0) current.toFloat() / total else 0f },
                modifier = Modifier.fillMaxWidth()
            )
            Text("Página $current de $total", style = MaterialTheme.typography.bodySmall)
        }

        Button(
            onClick = { viewModel.printCurrentPdf() },
            enabled = !isPrinting,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(stringResource(R.string.print_now))
        }
    }
}
