/*
 * Room access to saved printers: a live Flow of rows with the default printer first, then the most
 * recently connected, plus insert, delete and default-flag updates.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PrinterDao {
    @Query("SELECT * FROM saved_printers ORDER BY isDefault DESC, lastConnected DESC")
    fun getAllSavedPrinters(): Flow<List<SavedPrinterEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPrinter(printer: SavedPrinterEntity)

    @Query("DELETE FROM saved_printers WHERE address = :address")
    suspend fun deletePrinter(address: String)

    /**
     * Call before setDefaultPrinter, or earlier defaults stay flagged beside the new one.
     */
    @Query("UPDATE saved_printers SET isDefault = 0")
    suspend fun clearDefaults()

    @Query("UPDATE saved_printers SET isDefault = 1 WHERE address = :address")
    suspend fun setDefaultPrinter(address: String)
}
