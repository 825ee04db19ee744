package dev.sydenix.opencodex.data.local.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Suppress("ktlint:standard:class-naming", "ktlint:standard:max-line-length", "ktlint:standard:property-naming")
@Generated(value = ["androidx.room.RoomProcessor"])
class OpenCodexDatabase_Impl() : OpenCodexDatabase() {
  private val _projectFileDao: Lazy<ProjectFileDao> = lazy {
    ProjectFileDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "fec6cbc4db387253e67fbf085a548e47", "01f0c2472570d572ab32145df200cb83") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `project_files` (`path` TEXT NOT NULL, `projectId` TEXT NOT NULL, `parentPath` TEXT NOT NULL, `name` TEXT NOT NULL, `relativePath` TEXT NOT NULL, `isDirectory` INTEGER NOT NULL, `extension` TEXT NOT NULL, `sizeBytes` INTEGER NOT NULL, `lastModified` INTEGER NOT NULL, `language` TEXT NOT NULL, `contentPreview` TEXT NOT NULL, `lineCount` INTEGER NOT NULL, PRIMARY KEY(`path`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_project_files_projectId` ON `project_files` (`projectId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_project_files_projectId_parentPath` ON `project_files` (`projectId`, `parentPath`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_project_files_projectId_name` ON `project_files` (`projectId`, `name`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'fec6cbc4db387253e67fbf085a548e47')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `project_files`")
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
        val _columnsProjectFiles: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsProjectFiles.put("path", TableInfo.Column("path", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjectFiles.put("projectId", TableInfo.Column("projectId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjectFiles.put("parentPath", TableInfo.Column("parentPath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjectFiles.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjectFiles.put("relativePath", TableInfo.Column("relativePath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjectFiles.put("isDirectory", TableInfo.Column("isDirectory", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjectFiles.put("extension", TableInfo.Column("extension", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjectFiles.put("sizeBytes", TableInfo.Column("sizeBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjectFiles.put("lastModified", TableInfo.Column("lastModified", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjectFiles.put("language", TableInfo.Column("language", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjectFiles.put("contentPreview", TableInfo.Column("contentPreview", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjectFiles.put("lineCount", TableInfo.Column("lineCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysProjectFiles: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesProjectFiles: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesProjectFiles.add(TableInfo.Index("index_project_files_projectId", false, listOf("projectId"), listOf("ASC")))
        _indicesProjectFiles.add(TableInfo.Index("index_project_files_projectId_parentPath", false, listOf("projectId", "parentPath"), listOf("ASC", "ASC")))
        _indicesProjectFiles.add(TableInfo.Index("index_project_files_projectId_name", false, listOf("projectId", "name"), listOf("ASC", "ASC")))
        val _infoProjectFiles: TableInfo = TableInfo("project_files", _columnsProjectFiles, _foreignKeysProjectFiles, _indicesProjectFiles)
        val _existingProjectFiles: TableInfo = read(connection, "project_files")
        if (!_infoProjectFiles.equals(_existingProjectFiles)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |project_files(dev.sydenix.opencodex.data.local.db.ProjectFileEntity).
              | Expected:
              |""".trimMargin() + _infoProjectFiles + """
              |
              | Found:
              |""".trimMargin() + _existingProjectFiles)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "project_files")
  }

  public override fun clearAllTables() {
    super.performClear(false, "project_files")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(ProjectFileDao::class, ProjectFileDao_Impl.getRequiredConverters())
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

  public override fun projectFileDao(): ProjectFileDao = _projectFileDao.value
}
