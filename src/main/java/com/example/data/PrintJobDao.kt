/*
 * Room access to print history. insertJob replaces a row with the same id and returns the row id,
 * and an id of 0 gets a generated one. getRecentJobs emits the 50 newest jobs again after each
 * table change.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PrintJobDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertJob(job: PrintJobEntity): Long

    @Query("SELECT * FROM print_jobs ORDER BY timestamp DESC LIMIT 50")
    fun getRecentJobs(): Flow<List<PrintJobEntity>>

    @Query("DELETE FROM print_jobs")
    suspend fun clearHistory()
}
