/*
 * Renders one print job as a card with a status badge, a title and the details of the job. Only
 * JobStatus.SUCCESS counts as success, and every other status gets the error colors, the error
 * icon and the "Error" state. JobCard adds the card's semantics and then calls JobCardContent.
 * JobCardContent is a ColumnScope extension because Card's content lambda provides that scope. The
 * caller passes in the SimpleDateFormat, so the caller chooses the date pattern and locale.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.model.JobStatus
import com.example.model.PrintJob
import com.example.ui.theme.statusConnected
import com.example.ui.theme.statusDisconnected
import java.text.SimpleDateFormat
import java.util.Date

// One history entry of the settings tab: a card around JobCardContent.
@Composable
fun JobCard(job: PrintJob, format: SimpleDateFormat) {
    // The badge icon is decorative, so the card, read as one unit, states the outcome.
    Card(modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = true) {
        // Any status other than SUCCESS is announced as "Error", not only an explicit failure
        // value.
        stateDescription = if (job.status == JobStatus.SUCCESS) "Completado" else "Error"
    }) {
        // This call is legal only because Card's content lambda has ColumnScope as its receiver.
        JobCardContent(job, format)
    }
}

// Content of a history card: status badge, title, date/printer line and optional transfer details.
@Composable
private fun ColumnScope.JobCardContent(
    job: PrintJob,
    format: SimpleDateFormat
) {
    // The row holds a fixed 40dp badge, then a 12dp spacer, then a text column that takes the
    // remaining width.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The clip comes before the background, so the 15% alpha tint fills only the circle. With
        // the order reversed, a square would be painted.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(
                    if (job.status == JobStatus.SUCCESS)
                        statusConnected.copy(alpha = 0.15f)
                    else
                        statusDisconnected.copy(alpha = 0.15f)
                ),
            contentAlignment = Alignment.Center
        ) {
            // The icon, the tint and the badge background each repeat the same SUCCESS test. A new
            // status value needs all three changed together.
            Icon(
                imageVector = if (job.status == JobStatus.SUCCESS) Icons.Default.CheckCircle else Icons.Default.Error,
                contentDescription = null,
                tint = if (job.status == JobStatus.SUCCESS) statusConnected else statusDisconnected,
                modifier = Modifier.size(20.dp)
            )
        }

        Spacer(modifier = Modifier.width(12.dp))

        // With weight(1f) the column measures only after the badge and spacer, so a long title
        // ellipsizes instead of pushing past the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = job.title,
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Date(job.timestamp) reads the value as milliseconds since the epoch. A value in
            // seconds such as 1000 would show a time one second after the 1970 epoch.
            Text(
                text = "${format.format(Date(job.timestamp))} • ${job.printerName}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // When bytesSent is 0 or negative, the whole line is omitted, and so pageCount is not
            // shown either.
            if (job.bytesSent > 0) {
                Text(
                    text = "${job.bytesSent} bytes enviados • ${job.pageCount} pág.",
                    style = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Monospace),
                    color = MaterialTheme.colorScheme.primary
                )
            }
        }
    }
}
