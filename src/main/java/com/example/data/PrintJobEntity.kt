/*
 * Room entity for one row of print_jobs, recording a print attempt's content, size, outcome and
 * target printer.
 */
package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * id 0 lets Room generate the key on insert; timestamp defaults to creation time in milliseconds.
 */
@Entity(tableName = "print_jobs")
data class PrintJobEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val sourceType: String,
    val pageCount: Int,
    val bytesSent: Int,
    val timestamp: Long = System.currentTimeMillis(),
    val status: String,
    val printerName: String,
    val errorMessage: String? = null
)
