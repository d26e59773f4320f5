package com.example.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION"])
public class PrintJobDao_Impl(
  __db: RoomDatabase,
) : PrintJobDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfPrintJobEntity: EntityInsertAdapter<PrintJobEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfPrintJobEntity = object : EntityInsertAdapter<PrintJobEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `print_jobs` (`id`,`title`,`sourceType`,`pageCount`,`bytesSent`,`timestamp`,`status`,`printerName`,`errorMessage`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PrintJobEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.sourceType)
        statement.bindLong(4, entity.pageCount.toLong())
        statement.bindLong(5, entity.bytesSent.toLong())
        statement.bindLong(6, entity.timestamp)
        statement.bindText(7, entity.status)
        statement.bindText(8, entity.printerName)
        val _tmpErrorMessage: String? = entity.errorMessage
        if (_tmpErrorMessage == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpErrorMessage)
        }
      }
    }
  }

  public override suspend fun insertJob(job: PrintJobEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPrintJobEntity.insertAndReturnId(_connection, job)
  }

  public override fun getRecentJobs(): Flow<List<PrintJobEntity>> {
    val _sql: String = "SELECT * FROM print_jobs ORDER BY timestamp DESC LIMIT 50"
    return createFlow(__db, false, arrayOf("print_jobs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "sourceType")
        val _columnIndexOfPageCount: Int = getColumnIndexOrThrow(_stmt, "pageCount")
        val _columnIndexOfBytesSent: Int = getColumnIndexOrThrow(_stmt, "bytesSent")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfPrinterName: Int = getColumnIndexOrThrow(_stmt, "printerName")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _result: MutableList<PrintJobEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PrintJobEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSourceType: String
          _tmpSourceType = _stmt.getText(_columnIndexOfSourceType)
          val _tmpPageCount: Int
          _tmpPageCount = _stmt.getLong(_columnIndexOfPageCount).toInt()
          val _tmpBytesSent: Int
          _tmpBytesSent = _stmt.getLong(_columnIndexOfBytesSent).toInt()
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpPrinterName: String
          _tmpPrinterName = _stmt.getText(_columnIndexOfPrinterName)
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          _item = PrintJobEntity(_tmpId,_tmpTitle,_tmpSourceType,_tmpPageCount,_tmpBytesSent,_tmpTimestamp,_tmpStatus,_tmpPrinterName,_tmpErrorMessage)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearHistory() {
    val _sql: String = "DELETE FROM print_jobs"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
