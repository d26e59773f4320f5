/*
 * Room entity for saved_printers, one row per address; paper width is stored as the PaperWidth
 * constant name.
 */
package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "saved_printers")
data class SavedPrinterEntity(
    @PrimaryKey val address: String,
    val name: String,
    val alias: String? = null,
    val paperWidthName: String = "MM_58", // name of a PaperWidth constant
    val isDefault: Boolean = false,
    val lastConnected: Long = System.currentTimeMillis()
)
