/*
 * Holds one print-history entry: source, pages, bytes sent, outcome and printer.
 */
package com.example.model

data class PrintJob(
    val id: Long = 0,
    val title: String,
    val sourceType: JobSourceType,
    val pageCount: Int,
    val bytesSent: Int,
    val timestamp: Long = System.currentTimeMillis(),
    val status: JobStatus = JobStatus.SUCCESS,
    val printerName: String,
    val errorMessage: String? = null
)
