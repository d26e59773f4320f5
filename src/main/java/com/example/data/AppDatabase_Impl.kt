package com.example.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import java.util.LinkedHashMap
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION"])
public class AppDatabase_Impl : AppDatabase() {
  private val _printerDao: Lazy<PrinterDao> = lazy {
    PrinterDao_Impl(this)
  }

  private val _printJobDao: Lazy<PrintJobDao> = lazy {
    PrintJobDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "0a15e88bd2365a9aa6359d3b725cc2f9", "439b3d64990aaca466f65692639867e9") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `saved_printers` (`address` TEXT NOT NULL, `name` TEXT NOT NULL, `alias` TEXT, `paperWidthName` TEXT NOT NULL, `isDefault` INTEGER NOT NULL, `lastConnected` INTEGER NOT NULL, PRIMARY KEY(`address`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `print_jobs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `sourceType` TEXT NOT NULL, `pageCount` INTEGER NOT NULL, `bytesSent` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `status` TEXT NOT NULL, `printerName` TEXT NOT NULL, `errorMessage` TEXT)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0a15e88bd2365a9aa6359d3b725cc2f9')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `saved_printers`")
        connection.execSQL("DROP TABLE IF EXISTS `print_jobs`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsSavedPrinters: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsSavedPrinters.put("address", TableInfo.Column("address", "TEXT", true, 1, null, 1))
        _columnsSavedPrinters.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
        _columnsSavedPrinters.put("alias", TableInfo.Column("alias", "TEXT", false, 0, null, 1))
        _columnsSavedPrinters.put("paperWidthName", TableInfo.Column("paperWidthName", "TEXT", true, 0, null, 1))
        _columnsSavedPrinters.put("isDefault", TableInfo.Column("isDefault", "INTEGER", true, 0, null, 1))
        _columnsSavedPrinters.put("lastConnected", TableInfo.Column("lastConnected", "INTEGER", true, 0, null, 1))
        val _foreignKeysSavedPrinters: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSavedPrinters: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSavedPrinters: TableInfo = TableInfo("saved_printers", _columnsSavedPrinters, _foreignKeysSavedPrinters, _indicesSavedPrinters)
        val _existingSavedPrinters: TableInfo = read(connection, "saved_printers")
        if (!_infoSavedPrinters.equals(_existingSavedPrinters)) {
          return RoomOpenDelegate.ValidationResult(false, "saved_printers(com.example.data.SavedPrinterEntity).\n Expected:\n" + _infoSavedPrinters + "\n Found:\n" + _existingSavedPrinters)
        }
        val _columnsPrintJobs: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsPrintJobs.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsPrintJobs.put("title", TableInfo.Column("title", "TEXT", true, 0, null, 1))
        _columnsPrintJobs.put("sourceType", TableInfo.Column("sourceType", "TEXT", true, 0, null, 1))
        _columnsPrintJobs.put("pageCount", TableInfo.Column("pageCount", "INTEGER", true, 0, null, 1))
        _columnsPrintJobs.put("bytesSent", TableInfo.Column("bytesSent", "INTEGER", true, 0, null, 1))
        _columnsPrintJobs.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1))
        _columnsPrintJobs.put("status", TableInfo.Column("status", "TEXT", true, 0, null, 1))
        _columnsPrintJobs.put("printerName", TableInfo.Column("printerName", "TEXT", true, 0, null, 1))
        _columnsPrintJobs.put("errorMessage", TableInfo.Column("errorMessage", "TEXT", false, 0, null, 1))
        val _foreignKeysPrintJobs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPrintJobs: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPrintJobs: TableInfo = TableInfo("print_jobs", _columnsPrintJobs, _foreignKeysPrintJobs, _indicesPrintJobs)
        val _existingPrintJobs: TableInfo = read(connection, "print_jobs")
        if (!_infoPrintJobs.equals(_existingPrintJobs)) {
          return RoomOpenDelegate.ValidationResult(false, "print_jobs(com.example.data.PrintJobEntity).\n Expected:\n" + _infoPrintJobs + "\n Found:\n" + _existingPrintJobs)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "saved_printers", "print_jobs")
  }

  public override fun clearAllTables() {
    super.performClear(false, "saved_printers", "print_jobs")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(PrinterDao::class, PrinterDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PrintJobDao::class, PrintJobDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun printerDao(): PrinterDao = _printerDao.value

  public override fun printJobDao(): PrintJobDao = _printJobDao.value
}
