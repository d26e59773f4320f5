/*
 * Bridges the Room database and the rest of the app for saved printers and print-job history.
 * Stored rows keep enum values as their constant names. Reads convert these back into PrintJob
 * models through a Flow, and writes turn models into entities.
 */
package com.example.data

import com.example.model.JobSourceType
import com.example.model.JobStatus
import com.example.model.PaperWidth
import com.example.model.PrintJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class PrinterRepository(private val database: AppDatabase) {

    val savedPrinters: Flow<List<SavedPrinterEntity>> = database.printerDao().getAllSavedPrinters()

    /**
     * Each emission from the DAO is re-mapped in full, so subscribers always get a complete list
     * of PrintJob models.
     */
    val recentJobs: Flow<List<PrintJob>> = database.printJobDao().getRecentJobs().map { entities ->
        entities.map { entity ->
            val type = try {
                JobSourceType.valueOf(entity.sourceType)
            } catch (e: Exception) {
                JobSourceType.PDF_FILE
            }
            // An unrecognised status string falls back to SUCCESS in the same way.
            val status = try {
                JobStatus.valueOf(entity.status)
            } catch (e: Exception) {
                JobStatus.SUCCESS
            }
            PrintJob(
                id = entity.id,
                title = entity.title,
                sourceType = type,
                pageCount = entity.pageCount,
                bytesSent = entity.bytesSent,
                timestamp = entity.timestamp,
                status = status,
                printerName = entity.printerName,
                errorMessage = entity.errorMessage
            )
        }
    }

    suspend fun savePrinter(address: String, name: String, alias: String?, paperWidth: PaperWidth, isDefault: Boolean) {
        // Defaults are cleared before the insert, only when the new printer is marked default.
        if (isDefault) {
            database.printerDao().clearDefaults()
        }
        database.printerDao().insertPrinter(
            SavedPrinterEntity(
                address = address,
                name = name,
                alias = alias,
                paperWidthName = paperWidth.name,
                isDefault = isDefault,
                lastConnected = System.currentTimeMillis()
            )
        )
    }

    suspend fun logJob(job: PrintJob) {
        // job.id is not copied, so the entity keeps its own default id.
        database.printJobDao().insertJob(
            PrintJobEntity(
                title = job.title,
                sourceType = job.sourceType.name,
                pageCount = job.pageCount,
                bytesSent = job.bytesSent,
                timestamp = job.timestamp,
                status = job.status.name,
                printerName = job.printerName,
                errorMessage = job.errorMessage
            )
        )
    }

    suspend fun clearHistory() {
        database.printJobDao().clearHistory()
    }
}
