package dev.sydenix.opencodex.data.local

import android.content.Context
import dev.sydenix.opencodex.domain.model.FileItem
import dev.sydenix.opencodex.domain.model.Project
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Projects are folders under filesDir/projects; a project's id and name are its folder name.
 */
class LocalProjectManager(private val context: Context) {

    val projectsDir: File get() = File(context.filesDir, "projects").also { if (!it.exists()) it.mkdirs() }

    private fun toProject(dir: File) = Project(
        id = dir.name,
        name = dir.name,
        rootPath = dir.absolutePath,
        lastModified = dir.lastModified(),
        fileCount = dir.walkTopDown().count { it.isFile }
    )

    // Newest first.
    suspend fun listProjects(): List<Project> = withContext(Dispatchers.IO) {
        projectsDir.listFiles { f -> f.isDirectory }.orEmpty()
            .sortedByDescending { it.lastModified() }
            .map { toProject(it) }
    }

    /**
     * The "default" template is an empty folder. The name is sanitised as for cloned repositories,
     * and an existing project of that name is returned as it is.
     */
    suspend fun createProject(name: String, template: String): Project = withContext(Dispatchers.IO) {
        val dir = File(projectsDir, name.replace(Regex("[^a-zA-Z0-9._-]"), "_"))
        dir.mkdirs()
        toProject(dir)
    }

    suspend fun deleteProject(name: String) = withContext(Dispatchers.IO) {
        File(projectsDir, name).deleteRecursively()
    }

    /**
     * Children of [rootPath], folders first and then by name; the folders in [expandedPaths] carry
     * their own children.
     */
    suspend fun getProjectFileTree(rootPath: String, expandedPaths: Set<String>): List<FileItem> =
        withContext(Dispatchers.IO) { buildTree(File(rootPath), expandedPaths) }

    private fun buildTree(dir: File, expandedPaths: Set<String>): List<FileItem> =
        dir.listFiles().orEmpty()
            .sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() }))
            .map { f ->
                val expanded = f.isDirectory && f.absolutePath in expandedPaths
                FileItem(
                    id = f.absolutePath,
                    name = f.name,
                    path = f.absolutePath,
                    isDirectory = f.isDirectory,
                    children = if (expanded) buildTree(f, expandedPaths) else emptyList(),
                    isExpanded = expanded,
                    extension = if (f.isDirectory) "" else f.extension.lowercase(),
                    size = if (f.isDirectory) 0 else f.length(),
                    lastModified = f.lastModified()
                )
            }

    // An unreadable file reads as "".
    suspend fun readFile(path: String): String = withContext(Dispatchers.IO) {
        try { File(path).readText(Charsets.UTF_8) } catch (_: Exception) { "" }
    }

    // Missing parent folders are created, so a patch can write a new file in a new folder.
    suspend fun writeFile(path: String, content: String): Boolean = withContext(Dispatchers.IO) {
        try {
            File(path).apply { parentFile?.mkdirs() }.writeText(content, Charsets.UTF_8)
            true
        } catch (_: Exception) {
            false
        }
    }

    // An existing file is left as it is and gives null.
    suspend fun createFile(parentPath: String, fileName: String): File? = withContext(Dispatchers.IO) {
        val file = File(parentPath, fileName.trim())
        try { if (file.createNewFile()) file else null } catch (_: Exception) { null }
    }

    suspend fun createFolder(parentPath: String, folderName: String): File? = withContext(Dispatchers.IO) {
        val dir = File(parentPath, folderName.trim())
        if (dir.mkdirs() || dir.isDirectory) dir else null
    }

    suspend fun renameFileOrFolder(path: String, newName: String): Boolean = withContext(Dispatchers.IO) {
        val file = File(path)
        val target = File(file.parentFile, newName.trim())
        !target.exists() && file.renameTo(target)
    }

    suspend fun deleteFileOrFolder(path: String): Boolean = withContext(Dispatchers.IO) {
        File(path).deleteRecursively()
    }
}
