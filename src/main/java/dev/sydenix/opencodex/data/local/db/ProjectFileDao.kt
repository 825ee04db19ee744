/*
 * Room access to the project_files cache. Reads that return a Flow re-emit when the table changes,
 * and the others are one-shot suspend calls. Inserts replace any row with the same absolute path,
 * so scanning a file again overwrites its row.
 */
package dev.sydenix.opencodex.data.local.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ProjectFileDao {

    /**
     * isDirectory is stored as 1 or 0, so DESC lists folders first, and name uses SQLite's default
     * binary order, where "B" sorts before "a".
     */
    @Query("SELECT * FROM project_files WHERE projectId = :projectId ORDER BY isDirectory DESC, name ASC")
    fun getAllFilesInProject(projectId: String): Flow<List<ProjectFileEntity>>

    /**
     * parentPath must equal the stored absolute parent exactly, as fromFile writes it.
     */
    @Query("SELECT * FROM project_files WHERE projectId = :projectId AND parentPath = :parentPath ORDER BY isDirectory DESC, name ASC")
    fun getFilesInDirectory(projectId: String, parentPath: String): Flow<List<ProjectFileEntity>>

    @Query("SELECT * FROM project_files WHERE path = :path LIMIT 1")
    suspend fun getFileByPath(path: String): ProjectFileEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertFile(file: ProjectFileEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertFiles(files: List<ProjectFileEntity>)

    /**
     * Matches on path; if no row has that path, nothing changes.
     */
    @Update
    suspend fun updateFile(file: ProjectFileEntity)

    @Query("DELETE FROM project_files WHERE path = :path")
    suspend fun deleteFileByPath(path: String)

    @Query("DELETE FROM project_files WHERE projectId = :projectId")
    suspend fun deleteFilesForProject(projectId: String)

    /**
     * Deletes the entry itself and every row beneath it. The path is compared as plain,
     * case-sensitive text, so "/p/src" keeps "/p/src2/a" and "/p/Src/a".
     */
    @Query("DELETE FROM project_files WHERE path = :pathPrefix OR instr(path, :pathPrefix || '/') = 1")
    suspend fun deleteFilesUnderPath(pathPrefix: String)

    /**
     * Counts every non-directory row, whatever its language.
     */
    @Query("SELECT COUNT(*) FROM project_files WHERE projectId = :projectId AND isDirectory = 0")
    suspend fun countCodeFiles(projectId: String): Int

    /**
     * The query goes to LIKE unchanged, so the caller must add wildcards: "%main%" matches
     * "Main.kt" (LIKE ignores ASCII case), while "main" alone matches only an exact name or
     * preview.
     */
    @Query("SELECT * FROM project_files WHERE projectId = :projectId AND (name LIKE :query OR contentPreview LIKE :query) ORDER BY isDirectory DESC, name ASC")
    fun searchFiles(projectId: String, query: String): Flow<List<ProjectFileEntity>>
}
