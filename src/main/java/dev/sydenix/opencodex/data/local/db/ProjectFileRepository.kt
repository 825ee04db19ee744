/*
 * Keeps a Room cache of a project's files and folders in step with the real filesystem, with the
 * disk as the source of truth. Reads come straight from Room as flows. syncDiskToRoom rebuilds the
 * whole cache from a directory walk. The create, delete and save methods first change the disk and
 * then update the matching Room rows, each building entities through ProjectFileEntity.fromFile.
 * Every disk and Room call runs on Dispatchers.IO. The write methods return Result, so callers see
 * both exceptions and refused operations as failures instead of throws.
 */
package dev.sydenix.opencodex.data.local.db

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

/**
 * Repository for project file management.
 *
 * Coordinates Room (cache/indexing) with direct filesystem I/O.
 * Provides file creation, deletion, folder creation, and editor-based saving.
 */
class ProjectFileRepository(
    private val dao: ProjectFileDao
) {
    // ── Read Operations (Room Flow) ───────────────────────────────────────────

    fun observeAllFiles(projectId: String): Flow<List<ProjectFileEntity>> =
        dao.getAllFilesInProject(projectId)

    fun observeDirectory(projectId: String, parentPath: String): Flow<List<ProjectFileEntity>> =
        dao.getFilesInDirectory(projectId, parentPath)

    fun searchFiles(projectId: String, query: String): Flow<List<ProjectFileEntity>> =
        dao.searchFiles(projectId, query)

    // ── Synchronization ──────────────────────────────────────────────────────

    /**
     * Synchronizes disk state to Room.
     * Walks project directory, gathers all files, and syncs them in Room.
     */
    suspend fun syncDiskToRoom(projectId: String, projectRoot: File) = withContext(Dispatchers.IO) {
        // A missing root or a root that is a plain file returns early without clearing Room, so
        // the project's previous cache entries stay as they were.
        if (!projectRoot.exists() || !projectRoot.isDirectory) return@withContext

        // Every entity is collected before Room is touched, so an exception during the walk leaves
        // the old cache intact.
        val entities = mutableListOf<ProjectFileEntity>()
        // .git, .gradle and build directories are pruned with everything under them; files such
        // as build.gradle stay.
        projectRoot.walkTopDown()
            .onEnter { dir ->
                dir == projectRoot || dir.name !in setOf(".git", ".gradle", "build")
            }
            .forEach { file ->
                if (file.absolutePath != projectRoot.absolutePath) {
                    // The root itself is skipped, so for root /p holding only /p/src/a.kt, the
                    // list gets two entities: one for src and one for a.kt.
                    entities.add(
                        ProjectFileEntity.fromFile(
                            file = file,
                            projectRootDir = projectRoot,
                            projectId = projectId
                        )
                    )
                }
            }

        // Replace the project's cached entries with the current disk state
        dao.deleteFilesForProject(projectId)
        // The delete above has already run, so an empty project ends with no cached rows; the
        // insert is skipped only because there is nothing to add.
        if (entities.isNotEmpty()) {
            dao.insertFiles(entities)
        }
    }

    // ── Write Operations ──────────────────────────────────────────────────────

    /**
     * Creates a file on disk and writes it to Room.
     */
    suspend fun createFile(
        projectId: String,
        projectRoot: File,
        parentDirectory: File,
        fileName: String,
        initialContent: String = ""
    ): Result<ProjectFileEntity> = withContext(Dispatchers.IO) {
        try {
            val cleanName = fileName.trim()
            // The name is trimmed first, so "  " fails here, while " a.kt " is created as "a.kt".
            if (cleanName.isBlank()) return@withContext Result.failure(IllegalArgumentException("File name cannot be empty"))
            
            if (!parentDirectory.exists()) {
                // The result of mkdirs is not checked; if the folders cannot be made, writeText
                // below throws and the catch returns that exception as a failure.
                parentDirectory.mkdirs()
            }
            
            val targetFile = File(parentDirectory, cleanName)
            if (targetFile.exists()) {
                return@withContext Result.failure(IllegalStateException("File '$cleanName' already exists"))
            }

            // The file is written before the entity is built, so fromFile reads a file that
            // already exists on disk.
            targetFile.writeText(initialContent, Charsets.UTF_8)

            val entity = ProjectFileEntity.fromFile(
                file = targetFile,
                projectRootDir = projectRoot,
                projectId = projectId
            )
            // The disk write has already happened, so if this insert throws, the new file stays on
            // disk while a failure is returned.
            dao.insertFile(entity)
            Result.success(entity)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Creates a directory on disk and writes it to Room.
     */
    suspend fun createDirectory(
        projectId: String,
        projectRoot: File,
        parentDirectory: File,
        dirName: String
    ): Result<ProjectFileEntity> = withContext(Dispatchers.IO) {
        try {
            val cleanName = dirName.trim()
            if (cleanName.isBlank()) return@withContext Result.failure(IllegalArgumentException("Directory name cannot be empty"))

            val targetDir = File(parentDirectory, cleanName)
            if (targetDir.exists()) {
                return@withContext Result.failure(IllegalStateException("Directory '$cleanName' already exists"))
            }

            // mkdirs also creates missing parent folders; false means nothing usable was created.
            if (!targetDir.mkdirs()) return@withContext Result.failure(IllegalStateException("Could not create directory '$cleanName'"))

            val entity = ProjectFileEntity.fromFile(
                file = targetDir,
                projectRootDir = projectRoot,
                projectId = projectId
            )
            dao.insertFile(entity)
            Result.success(entity)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Deletes a file or folder from disk and Room.
     */
    suspend fun deleteFile(entity: ProjectFileEntity): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // The disk location comes only from entity.path; the projectId is not consulted.
            val file = File(entity.path)
            if (file.exists()) {
                if (file.isDirectory) {
                    // Room is changed only after the disk delete succeeds, so a refused delete
                    // leaves the cached rows in place.
                    if (!file.deleteRecursively()) return@withContext Result.failure(IllegalStateException("Could not delete '${file.name}'"))
                    dao.deleteFilesUnderPath(entity.path)
                } else {
                    if (!file.delete()) return@withContext Result.failure(IllegalStateException("Could not delete '${file.name}'"))
                    dao.deleteFileByPath(entity.path)
                }
            } else {
                // When nothing is on disk, only deleteFileByPath runs, even if the entity was a
                // directory.
                dao.deleteFileByPath(entity.path)
            }
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Saves file content from editor to disk and indexes its metadata in Room.
     */
    suspend fun saveFileContent(
        projectId: String,
        projectRoot: File,
        file: File,
        content: String
    ): Result<ProjectFileEntity> = withContext(Dispatchers.IO) {
        try {
            // writeText creates a missing file or replaces existing content, so saving to a path
            // that is not yet on disk also creates it.
            file.writeText(content, Charsets.UTF_8)
            val updated = ProjectFileEntity.fromFile(
                file = file,
                projectRootDir = projectRoot,
                projectId = projectId
            )
            dao.insertFile(updated)
            Result.success(updated)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
