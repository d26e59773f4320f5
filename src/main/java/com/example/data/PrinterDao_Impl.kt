/*
 * Saves, lists, re-flags and deletes saved printer rows in the saved_printers table through Room.
 * Inserts bind each entity field to a placeholder, and the list query turns each row back into a
 * SavedPrinterEntity: isDefault is stored as 1 or 0, and a null alias is stored as SQL NULL. Each
 * write runs through performSuspending, and the list is a Flow that re-queries when saved_printers
 * changes. To make one printer the default, callers run clearDefaults and then setDefaultPrinter,
 * because setDefaultPrinter only raises the flag on the matching row.
 */
package com.example.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class PrinterDao_Impl(
  __db: RoomDatabase,
) : PrinterDao {
  private val __db: RoomDatabase

  /**
   * INSERT OR REPLACE means a row that conflicts on a unique key is replaced instead of making the
   * insert fail.
   */
  private val __insertAdapterOfSavedPrinterEntity: EntityInsertAdapter<SavedPrinterEntity> = object
      : EntityInsertAdapter<SavedPrinterEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `saved_printers` (`address`,`name`,`alias`,`paperWidthName`,`isDefault`,`lastConnected`) VALUES (?,?,?,?,?,?)"

    // Placeholder indexes 1 to 6 follow the column order in createQuery, so reordering either one
    // means changing the other.
    protected override fun bind(statement: SQLiteStatement, entity: SavedPrinterEntity) {
      statement.bindText(1, entity.address)
      statement.bindText(2, entity.name)
      val _tmpAlias: String? = entity.alias
      if (_tmpAlias == null) {
        statement.bindNull(3)
      } else {
        statement.bindText(3, _tmpAlias)
      }
      statement.bindText(4, entity.paperWidthName)
      // A true flag is written as 1 and a false one as 0, and the read side maps any nonzero value
      // back to true.
      val _tmp: Int = if (entity.isDefault) 1 else 0
      statement.bindLong(5, _tmp.toLong())
      statement.bindLong(6, entity.lastConnected)
    }
  }

  init {
    this.__db = __db
  }

  public override suspend fun insertPrinter(printer: SavedPrinterEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSavedPrinterEntity.insert(_connection, printer)
  }

  public override fun getAllSavedPrinters(): Flow<List<SavedPrinterEntity>> {
    // The default printer comes first, then the most recently connected ones.
    val _sql: String = "SELECT * FROM saved_printers ORDER BY isDefault DESC, lastConnected DESC"
    // Room re-runs this block and emits a new list whenever a write touches saved_printers.
    return createFlow(__db, false, arrayOf("saved_printers")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name, so the order of columns in SELECT * does not matter, and
        // a missing column throws instead of reading the wrong field.
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfAlias: Int = getColumnIndexOrThrow(_stmt, "alias")
        val _columnIndexOfPaperWidthName: Int = getColumnIndexOrThrow(_stmt, "paperWidthName")
        val _columnIndexOfIsDefault: Int = getColumnIndexOrThrow(_stmt, "isDefault")
        val _columnIndexOfLastConnected: Int = getColumnIndexOrThrow(_stmt, "lastConnected")
        val _result: MutableList<SavedPrinterEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SavedPrinterEntity
          val _tmpAddress: String
          _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpAlias: String?
          if (_stmt.isNull(_columnIndexOfAlias)) {
            _tmpAlias = null
          } else {
            _tmpAlias = _stmt.getText(_columnIndexOfAlias)
          }
          val _tmpPaperWidthName: String
          _tmpPaperWidthName = _stmt.getText(_columnIndexOfPaperWidthName)
          val _tmpIsDefault: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsDefault).toInt()
          _tmpIsDefault = _tmp != 0
          val _tmpLastConnected: Long
          _tmpLastConnected = _stmt.getLong(_columnIndexOfLastConnected)
          _item = SavedPrinterEntity(_tmpAddress,_tmpName,_tmpAlias,_tmpPaperWidthName,_tmpIsDefault,_tmpLastConnected)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * With no WHERE clause, this clears the flag on every row.
   */
  public override suspend fun clearDefaults() {
    val _sql: String = "UPDATE saved_printers SET isDefault = 0"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This does not clear the flag on other rows, so without an earlier clearDefaults two printers
   * can both be default. An unknown address matches no rows and raises no error.
   */
  public override suspend fun setDefaultPrinter(address: String) {
    val _sql: String = "UPDATE saved_printers SET isDefault = 1 WHERE address = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, address)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deleting an address that is not saved removes nothing and raises no error.
   */
  public override suspend fun deletePrinter(address: String) {
    val _sql: String = "DELETE FROM saved_printers WHERE address = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, address)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list is empty because every column maps straight to text or an integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
