/*
 * Implements ProjectFileDao for Room on the project_files table, with one row per file or
 * directory. Writes go through two statement adapters that the init block builds once: an insert
 * that replaces conflicting rows and an update matched on path. Reads are either Flows that re-run
 * their query whenever project_files changes, or one-shot suspending lookups. Each read prepares a
 * statement, binds its arguments by position, maps each row into a ProjectFileEntity and closes
 * the statement in finally. Column order in every SQL string must agree with the bind indices and
 * with the entity's constructor order.
 */
package dev.sydenix.opencodex.data.local.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * These suppressions only silence compiler warnings about the Room helper calls and casts below;
 * they change no runtime behaviour.
 */
@Suppress(
    "CAST_NEVER_SUCCEEDS",
    "UNCHECKED_CAST",
    "DEPRECATION",
    "REDUNDANT_PROJECTION",
    "REMOVAL"
)
/**
 * The database passed in is the only outside dependency; every query and write opens its
 * connection from it.
 */
public class ProjectFileDao_Impl(
  __db: RoomDatabase,
) : ProjectFileDao {
  /**
   * Shared by every method. performSuspending and createFlow take it to obtain a connection and to
   * track table invalidation for the Flows.
   */
  private val __db: RoomDatabase

  /**
   * Built once and reused by insertFile and insertFiles, so the SQL text and bind order are fixed
   * for the life of the DAO.
   */
  private val __insertAdapterOfProjectFileEntity: EntityInsertAdapter<ProjectFileEntity>

  /**
   * Used only by updateFile. Its statement has one more parameter than the insert, for the WHERE
   * key.
   */
  private val __updateAdapterOfProjectFileEntity: EntityDeleteOrUpdateAdapter<ProjectFileEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfProjectFileEntity = object : EntityInsertAdapter<ProjectFileEntity>() {
      // OR REPLACE deletes any row that clashes on a key or unique constraint and writes the new
      // one, so insertFile also works as an upsert. The whole row is replaced: every column takes
      // the entity's value, and no old value is merged in.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `project_files` (`path`,`projectId`,`parentPath`,`name`,`relativePath`,`isDirectory`,`extension`,`sizeBytes`,`lastModified`,`language`,`contentPreview`,`lineCount`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      // Indices 1 to 12 follow the column list in createQuery. Adding a column means changing both
      // the SQL and these indices together.
      protected override fun bind(statement: SQLiteStatement, entity: ProjectFileEntity) {
        statement.bindText(1, entity.path)
        statement.bindText(2, entity.projectId)
        statement.bindText(3, entity.parentPath)
        statement.bindText(4, entity.name)
        statement.bindText(5, entity.relativePath)
        // SQLite has no boolean type, so the flag is stored as 1 or 0. The readers below treat any
        // nonzero value as true.
        val _tmp: Int = if (entity.isDirectory) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        statement.bindText(7, entity.extension)
        statement.bindLong(8, entity.sizeBytes)
        statement.bindLong(9, entity.lastModified)
        statement.bindText(10, entity.language)
        statement.bindText(11, entity.contentPreview)
        // lineCount is an Int and is widened to Long for binding. It is read back with toInt, so
        // values inside the Int range round-trip unchanged.
        statement.bindLong(12, entity.lineCount.toLong())
      }
    }
    this.__updateAdapterOfProjectFileEntity = object : EntityDeleteOrUpdateAdapter<ProjectFileEntity>() {
      // OR ABORT makes a constraint violation throw and undo this statement. If no row has the
      // given path, nothing is updated and no error is raised.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `project_files` SET `path` = ?,`projectId` = ?,`parentPath` = ?,`name` = ?,`relativePath` = ?,`isDirectory` = ?,`extension` = ?,`sizeBytes` = ?,`lastModified` = ?,`language` = ?,`contentPreview` = ?,`lineCount` = ? WHERE `path` = ?"

      // Thirteen parameters: the twelve SET values in column order, then the WHERE key.
      protected override fun bind(statement: SQLiteStatement, entity: ProjectFileEntity) {
        statement.bindText(1, entity.path)
        statement.bindText(2, entity.projectId)
        statement.bindText(3, entity.parentPath)
        statement.bindText(4, entity.name)
        statement.bindText(5, entity.relativePath)
        val _tmp: Int = if (entity.isDirectory) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        statement.bindText(7, entity.extension)
        statement.bindLong(8, entity.sizeBytes)
        statement.bindLong(9, entity.lastModified)
        statement.bindText(10, entity.language)
        statement.bindText(11, entity.contentPreview)
        statement.bindLong(12, entity.lineCount.toLong())
        // The key is the same entity.path that parameter 1 writes, so updateFile can never change
        // a row's path. Moving an entry takes a delete and an insert.
        statement.bindText(13, entity.path)
      }
    }
  }

  /**
   * The arguments are isReadOnly false and inTransaction true, so the insert runs inside a write
   * transaction. Observers of project_files are told of the change after it commits.
   */
  public override suspend fun insertFile(file: ProjectFileEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfProjectFileEntity.insert(_connection, file)
  }

  /**
   * The whole list is inserted in one transaction, so an exception on any row rolls back the
   * batch. An empty list writes nothing.
   */
  public override suspend fun insertFiles(files: List<ProjectFileEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfProjectFileEntity.insert(_connection, files)
  }

  /**
   * handle returns the number of affected rows, but it is discarded. A caller cannot tell whether
   * a row matched.
   */
  public override suspend fun updateFile(file: ProjectFileEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfProjectFileEntity.handle(_connection, file)
  }

  /**
   * Returns a Flow that re-runs the query whenever project_files is written, including writes to
   * other projects' rows. Rows are ordered with directories first (isDirectory 1 before 0), then
   * by name under SQLite's default binary collation. For example, "B.kt" sorts before "a.kt",
   * because uppercase letters have lower codes.
   */
  public override fun getAllFilesInProject(projectId: String): Flow<List<ProjectFileEntity>> {
    val _sql: String = "SELECT * FROM project_files WHERE projectId = ? ORDER BY isDirectory DESC, name ASC"
    return createFlow(__db, false, arrayOf("project_files")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, projectId)
        // Indices are looked up by name once per run, not assumed from position.
        // getColumnIndexOrThrow throws if the table no longer has that column.
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "projectId")
        val _columnIndexOfParentPath: Int = getColumnIndexOrThrow(_stmt, "parentPath")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfRelativePath: Int = getColumnIndexOrThrow(_stmt, "relativePath")
        val _columnIndexOfIsDirectory: Int = getColumnIndexOrThrow(_stmt, "isDirectory")
        val _columnIndexOfExtension: Int = getColumnIndexOrThrow(_stmt, "extension")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfLastModified: Int = getColumnIndexOrThrow(_stmt, "lastModified")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _columnIndexOfContentPreview: Int = getColumnIndexOrThrow(_stmt, "contentPreview")
        val _columnIndexOfLineCount: Int = getColumnIndexOrThrow(_stmt, "lineCount")
        val _result: MutableList<ProjectFileEntity> = mutableListOf()
        // Each step moves to the next row. When nothing matches, the loop never runs and an empty
        // list is emitted, not null.
        while (_stmt.step()) {
          val _item: ProjectFileEntity
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          val _tmpProjectId: String
          _tmpProjectId = _stmt.getText(_columnIndexOfProjectId)
          val _tmpParentPath: String
          _tmpParentPath = _stmt.getText(_columnIndexOfParentPath)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpRelativePath: String
          _tmpRelativePath = _stmt.getText(_columnIndexOfRelativePath)
          val _tmpIsDirectory: Boolean
          val _tmp: Int
          // Reverses the 1/0 encoding used by the adapters: any nonzero stored value becomes true.
          _tmp = _stmt.getLong(_columnIndexOfIsDirectory).toInt()
          _tmpIsDirectory = _tmp != 0
          val _tmpExtension: String
          _tmpExtension = _stmt.getText(_columnIndexOfExtension)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpLastModified: Long
          _tmpLastModified = _stmt.getLong(_columnIndexOfLastModified)
          val _tmpLanguage: String
          _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          val _tmpContentPreview: String
          _tmpContentPreview = _stmt.getText(_columnIndexOfContentPreview)
          val _tmpLineCount: Int
          // Stored as a 64-bit integer and narrowed to Int. Values beyond the Int range would
          // wrap.
          _tmpLineCount = _stmt.getLong(_columnIndexOfLineCount).toInt()
          _item = ProjectFileEntity(_tmpPath,_tmpProjectId,_tmpParentPath,_tmpName,_tmpRelativePath,_tmpIsDirectory,_tmpExtension,_tmpSizeBytes,_tmpLastModified,_tmpLanguage,_tmpContentPreview,_tmpLineCount)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even if reading a column throws partway
        // through the rows.
        _stmt.close()
      }
    }
  }

  /**
   * Matches parentPath exactly, so only direct children are returned. With parentPath "src",
   * "src/a.kt" is included if its parentPath is "src", but "src/x/y.kt" is not, since its
   * parentPath would be "src/x".
   */
  public override fun getFilesInDirectory(projectId: String, parentPath: String): Flow<List<ProjectFileEntity>> {
    val _sql: String = "SELECT * FROM project_files WHERE projectId = ? AND parentPath = ? ORDER BY isDirectory DESC, name ASC"
    return createFlow(__db, false, arrayOf("project_files")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Binding follows the order of the ? placeholders: projectId first, then parentPath.
        _stmt.bindText(_argIndex, projectId)
        _argIndex = 2
        _stmt.bindText(_argIndex, parentPath)
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "projectId")
        val _columnIndexOfParentPath: Int = getColumnIndexOrThrow(_stmt, "parentPath")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfRelativePath: Int = getColumnIndexOrThrow(_stmt, "relativePath")
        val _columnIndexOfIsDirectory: Int = getColumnIndexOrThrow(_stmt, "isDirectory")
        val _columnIndexOfExtension: Int = getColumnIndexOrThrow(_stmt, "extension")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfLastModified: Int = getColumnIndexOrThrow(_stmt, "lastModified")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _columnIndexOfContentPreview: Int = getColumnIndexOrThrow(_stmt, "contentPreview")
        val _columnIndexOfLineCount: Int = getColumnIndexOrThrow(_stmt, "lineCount")
        val _result: MutableList<ProjectFileEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ProjectFileEntity
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          val _tmpProjectId: String
          _tmpProjectId = _stmt.getText(_columnIndexOfProjectId)
          val _tmpParentPath: String
          _tmpParentPath = _stmt.getText(_columnIndexOfParentPath)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpRelativePath: String
          _tmpRelativePath = _stmt.getText(_columnIndexOfRelativePath)
          val _tmpIsDirectory: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsDirectory).toInt()
          _tmpIsDirectory = _tmp != 0
          val _tmpExtension: String
          _tmpExtension = _stmt.getText(_columnIndexOfExtension)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpLastModified: Long
          _tmpLastModified = _stmt.getLong(_columnIndexOfLastModified)
          val _tmpLanguage: String
          _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          val _tmpContentPreview: String
          _tmpContentPreview = _stmt.getText(_columnIndexOfContentPreview)
          val _tmpLineCount: Int
          _tmpLineCount = _stmt.getLong(_columnIndexOfLineCount).toInt()
          _item = ProjectFileEntity(_tmpPath,_tmpProjectId,_tmpParentPath,_tmpName,_tmpRelativePath,_tmpIsDirectory,_tmpExtension,_tmpSizeBytes,_tmpLastModified,_tmpLanguage,_tmpContentPreview,_tmpLineCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun searchFiles(projectId: String, query: String): Flow<List<ProjectFileEntity>> {
    // A contains-match on either name or relativePath. SQLite's LIKE ignores ASCII case by
    // default, so "main" finds "Main.kt". A "%" or "_" in the query acts as a wildcard, and "a_b"
    // also matches "axb". An empty query gives the pattern "%%", which matches every row of the
    // project.
    val _sql: String = "SELECT * FROM project_files WHERE projectId = ? AND (name LIKE '%' || ? || '%' OR relativePath LIKE '%' || ? || '%') ORDER BY isDirectory DESC, name ASC"
    return createFlow(__db, false, arrayOf("project_files")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, projectId)
        _argIndex = 2
        // The same query fills both LIKE placeholders, at positions 2 and 3, so name and
        // relativePath are tested with one pattern.
        _stmt.bindText(_argIndex, query)
        _argIndex = 3
        _stmt.bindText(_argIndex, query)
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "projectId")
        val _columnIndexOfParentPath: Int = getColumnIndexOrThrow(_stmt, "parentPath")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfRelativePath: Int = getColumnIndexOrThrow(_stmt, "relativePath")
        val _columnIndexOfIsDirectory: Int = getColumnIndexOrThrow(_stmt, "isDirectory")
        val _columnIndexOfExtension: Int = getColumnIndexOrThrow(_stmt, "extension")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfLastModified: Int = getColumnIndexOrThrow(_stmt, "lastModified")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _columnIndexOfContentPreview: Int = getColumnIndexOrThrow(_stmt, "contentPreview")
        val _columnIndexOfLineCount: Int = getColumnIndexOrThrow(_stmt, "lineCount")
        val _result: MutableList<ProjectFileEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ProjectFileEntity
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          val _tmpProjectId: String
          _tmpProjectId = _stmt.getText(_columnIndexOfProjectId)
          val _tmpParentPath: String
          _tmpParentPath = _stmt.getText(_columnIndexOfParentPath)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpRelativePath: String
          _tmpRelativePath = _stmt.getText(_columnIndexOfRelativePath)
          val _tmpIsDirectory: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsDirectory).toInt()
          _tmpIsDirectory = _tmp != 0
          val _tmpExtension: String
          _tmpExtension = _stmt.getText(_columnIndexOfExtension)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpLastModified: Long
          _tmpLastModified = _stmt.getLong(_columnIndexOfLastModified)
          val _tmpLanguage: String
          _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          val _tmpContentPreview: String
          _tmpContentPreview = _stmt.getText(_columnIndexOfContentPreview)
          val _tmpLineCount: Int
          _tmpLineCount = _stmt.getLong(_columnIndexOfLineCount).toInt()
          _item = ProjectFileEntity(_tmpPath,_tmpProjectId,_tmpParentPath,_tmpName,_tmpRelativePath,_tmpIsDirectory,_tmpExtension,_tmpSizeBytes,_tmpLastModified,_tmpLanguage,_tmpContentPreview,_tmpLineCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The arguments are isReadOnly true and inTransaction false, so this is a single read on a read
   * connection. Unlike the Flows, it reads once and does not follow later changes.
   */
  public override suspend fun getFileByPath(path: String): ProjectFileEntity? {
    val _sql: String = "SELECT * FROM project_files WHERE path = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, path)
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "projectId")
        val _columnIndexOfParentPath: Int = getColumnIndexOrThrow(_stmt, "parentPath")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfRelativePath: Int = getColumnIndexOrThrow(_stmt, "relativePath")
        val _columnIndexOfIsDirectory: Int = getColumnIndexOrThrow(_stmt, "isDirectory")
        val _columnIndexOfExtension: Int = getColumnIndexOrThrow(_stmt, "extension")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfLastModified: Int = getColumnIndexOrThrow(_stmt, "lastModified")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _columnIndexOfContentPreview: Int = getColumnIndexOrThrow(_stmt, "contentPreview")
        val _columnIndexOfLineCount: Int = getColumnIndexOrThrow(_stmt, "lineCount")
        val _result: ProjectFileEntity?
        if (_stmt.step()) {
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          val _tmpProjectId: String
          _tmpProjectId = _stmt.getText(_columnIndexOfProjectId)
          val _tmpParentPath: String
          _tmpParentPath = _stmt.getText(_columnIndexOfParentPath)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpRelativePath: String
          _tmpRelativePath = _stmt.getText(_columnIndexOfRelativePath)
          val _tmpIsDirectory: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsDirectory).toInt()
          _tmpIsDirectory = _tmp != 0
          val _tmpExtension: String
          _tmpExtension = _stmt.getText(_columnIndexOfExtension)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpLastModified: Long
          _tmpLastModified = _stmt.getLong(_columnIndexOfLastModified)
          val _tmpLanguage: String
          _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          val _tmpContentPreview: String
          _tmpContentPreview = _stmt.getText(_columnIndexOfContentPreview)
          val _tmpLineCount: Int
          _tmpLineCount = _stmt.getLong(_columnIndexOfLineCount).toInt()
          _result = ProjectFileEntity(_tmpPath,_tmpProjectId,_tmpParentPath,_tmpName,_tmpRelativePath,_tmpIsDirectory,_tmpExtension,_tmpSizeBytes,_tmpLastModified,_tmpLanguage,_tmpContentPreview,_tmpLineCount)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the project's non-directory rows, whatever their extension or language. The count is
   * read as a Long and narrowed to Int.
   */
  public override suspend fun countCodeFiles(projectId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM project_files WHERE projectId = ? AND isDirectory = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, projectId)
        val _result: Int
        // COUNT(*) always yields exactly one row, even when no rows match, when the value is 0.
        // The else branch is only a fallback.
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 is the single COUNT(*) value. No name lookup is needed for an unnamed
          // aggregate.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes only the row whose path equals the argument; rows beneath a directory stay. Use
   * deleteFilesUnderPath for a subtree. A path with no row deletes nothing and raises no error.
   */
  public override suspend fun deleteFileByPath(path: String): Unit {
    val _sql: String = "DELETE FROM project_files WHERE path = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, path)
        // One step runs the DELETE. It produces no result rows, so the return value is ignored.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * There is no projectId filter: every row under the prefix goes, whatever project it belongs to.
   * A prefix that already ends in "/", such as "src/", makes the pattern "src//", so only a row
   * stored exactly as "src/" is removed.
   */
  public override suspend fun deleteFilesUnderPath(pathPrefix: String): Unit {
    // Removes the entry itself and everything beneath it. For example, "src" deletes "src",
    // "src/a.kt" and "src/x/y.kt", but not "src2/a.kt", because descendants must continue with a
    // slash. instr compares plain, case-sensitive text, so "_" and "%" match only themselves.
    val _sql: String = "DELETE FROM project_files WHERE path = ? OR instr(path, ? || '/') = 1"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Both placeholders take the same prefix: the first for the exact match, the second as the
        // start of the prefix-plus-slash pattern.
        _stmt.bindText(_argIndex, pathPrefix)
        _argIndex = 2
        _stmt.bindText(_argIndex, pathPrefix)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every row of the project in one statement and one transaction, so either all of them
   * go or none do. Flows for this project then emit empty lists.
   */
  public override suspend fun deleteFilesForProject(projectId: String): Unit {
    val _sql: String = "DELETE FROM project_files WHERE projectId = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, projectId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every column maps directly to text or an integer, so no type converters are
     * needed for this DAO.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
