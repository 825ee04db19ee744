/*
 * Holds one cached file or directory of a project and converts it in both directions. fromFile
 * reads the disk entry once, taking its metadata, its language and, for small files, a text
 * preview and line count. toFileItem maps a stored row to the domain FileItem, and the caller
 * supplies expansion state and children because the row stores neither. The absolute path is the
 * primary key, so the same file under two project ids keeps only one row.
 */
package dev.sydenix.opencodex.data.local.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import dev.sydenix.opencodex.core.syntax.Language
import dev.sydenix.opencodex.domain.model.FileItem
import java.io.File

/**
 * These indices serve the DAO's filters on projectId, projectId with parentPath, and projectId
 * with name.
 */
@Entity(
    tableName = "project_files",
    indices = [
        Index(value = ["projectId"]),
        Index(value = ["projectId", "parentPath"]),
        Index(value = ["projectId", "name"])
    ]
)
data class ProjectFileEntity(
    @PrimaryKey val path: String,
    val projectId: String,
    val parentPath: String,
    val name: String,
    val relativePath: String,
    val isDirectory: Boolean,
    val extension: String,
    val sizeBytes: Long,
    val lastModified: Long,
    val language: String,
    val contentPreview: String = "",
    val lineCount: Int = 0
) {
    /**
     * relativePath, language, contentPreview and lineCount are dropped, and both id and path take
     * the absolute path.
     */
    fun toFileItem(isExpanded: Boolean = false, children: List<dev.sydenix.opencodex.domain.model.FileItem> = emptyList()): FileItem {
        return FileItem(
            id = path,
            name = name,
            path = path,
            isDirectory = isDirectory,
            children = children,
            isExpanded = isExpanded,
            extension = extension,
            size = sizeBytes,
            lastModified = lastModified
        )
    }

    /**
     * Builds a File from the stored path without checking that it still exists.
     */
    fun getFile() = File(path)

    companion object {
        fun fromFile(file: File, projectRootDir: File, projectId: String): ProjectFileEntity {
            // When the file cannot be made relative to the root, the bare name is used.
            val relativePath = file.relativeToOrNull(projectRootDir)?.path ?: file.name
            val parentPath = file.parentFile?.absolutePath ?: projectRootDir.absolutePath
            val isDirectory = file.isDirectory
            // Lowercased, so "Main.KT" yields "kt".
            val extension = if (isDirectory) "" else file.extension.lowercase()
            val language = if (isDirectory) "Folder" else Language.fromFileName(file.name).name
            
            // Short preview of files under 256 KiB: first 4 lines, at most 240 chars
            var contentPreview = ""
            var lineCount = 0
            // A file of exactly 262144 bytes is skipped. lines() counts a trailing newline as one
            // more empty line, so "a\nb\n" gives 3.
            if (!isDirectory && file.exists() && file.length() < 256 * 1024) {
                // Any exception while reading is swallowed, and the row is still built with the
                // values set so far.
                try {
                    val content = file.readText(Charsets.UTF_8)
                    lineCount = content.lines().size
                    contentPreview = content.lineSequence()
                        .take(4)
                        .joinToString("\n")
                        .take(240)
                } catch (e: Exception) {}
            }

            // length() is read again here, so a file that changes after the size check can store a
            // different size, and directories store 0.
            return ProjectFileEntity(
                path = file.absolutePath,
                projectId = projectId,
                parentPath = parentPath,
                name = file.name,
                relativePath = relativePath,
                isDirectory = isDirectory,
                extension = extension,
                sizeBytes = if (isDirectory) 0 else file.length(),
                lastModified = file.lastModified(),
                language = language,
                contentPreview = contentPreview,
                lineCount = lineCount
            )
        }
    }
}
