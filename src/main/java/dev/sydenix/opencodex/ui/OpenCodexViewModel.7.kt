package dev.sydenix.opencodex.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.sydenix.opencodex.core.storage.PreferencesManager
import dev.sydenix.opencodex.data.local.LocalProjectManager
import dev.sydenix.opencodex.data.local.ProjectRepoMetadataManager
import dev.sydenix.opencodex.data.local.SafWorkspaceImporter
import dev.sydenix.opencodex.data.local.db.ProjectFileRepository
import dev.sydenix.opencodex.domain.model.FileItem
import dev.sydenix.opencodex.domain.model.Project
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class OpenCodexViewModel(application: Application) : AndroidViewModel(application) {

    // Dependencies
    val preferencesManager = PreferencesManager(application)
    val localProjectManager = LocalProjectManager(application)
    val projectFileRepository = ProjectFileRepository(application)
    val projectRepoMetadataManager = ProjectRepoMetadataManager(application)
    val safWorkspaceImporter = SafWorkspaceImporter(application, localProjectManager, projectFileRepository)

    // File system tracking state
    private val currentExpandedPaths = MutableStateFlow<Set<String>>(emptySet())
    private val _activeProjectFiles = MutableStateFlow<List<FileItem>>(emptyList())

    // File(s) queued by a completed SAF folder import so the Editor can open them on navigation
    private val _pendingFilesToOpen = MutableStateFlow<List<String>>(emptyList())

    fun createProject(name: String, template: String) {
        viewModelScope.launch {
            val project = localProjectManager.createProject(name, template)
            loadProjects()
            navigateTo(Screen.Editor(project))
        }
    }

    fun importSafFolder(treeUri: Uri, onComplete: (Result<Project>) -> Unit) {
        viewModelScope.launch {
            val result = safWorkspaceImporter.importFolderFromTreeUri(treeUri)
            if (!result.isSuccess) {
                // A failure carrying no exception still reaches onComplete with an
                // IllegalStateException.
                onComplete(Result.failure(result.exceptionOrNull() ?: IllegalStateException("Failed to import folder")))
                return@launch
            }
            val imported = result.getOrThrow()
            // Runs before the project list reload and navigation, so the Editor opens an
            // already-synced project.
            projectFileRepository.syncDiskToRoom(imported.project.id, imported.project.rootDir)
            loadProjects()
            // Only the first imported file is queued for opening
            _pendingFilesToOpen.value = imported.importedFiles.take(1).map { it.absolutePath }
            navigateTo(Screen.Editor(imported.project))
            onComplete(Result.success(imported.project))
        }
    }

    fun importSafFiles(
        uris: List<Uri>,
        targetDirPath: String? = null,
        targetProject: Project? = null,
        onComplete: (Result<Pair<Project, List<File>>>) -> Unit
    ) {
        viewModelScope.launch {
            val result = safWorkspaceImporter.importFiles(uris, targetDirPath, targetProject)
            // The result is passed through as-is, with no Room sync or project list reload.
            onComplete(result)
        }
    }

    fun consumePendingFilesToOpen() { _pendingFilesToOpen.value = emptyList() }

    fun deleteProject(name: String) {
        viewModelScope.launch {
            localProjectManager.deleteProject(name)
            // Both removals use the same project name.
            projectRepoMetadataManager.deleteMetadata(name)
            loadProjects()
        }
    }

    // ── File system operations ────────────────────────────────────────────────

    fun loadProjectFiles(rootPath: String, expandedPaths: Set<String> = currentExpandedPaths.value) {
        viewModelScope.launch {
            // Stored before the tree is loaded, so a later call that omits expandedPaths, such as
            // the reload in createFile, keeps the same folders open.
            currentExpandedPaths.value = expandedPaths
            _activeProjectFiles.value = localProjectManager.getProjectFileTree(rootPath, expandedPaths)
        }
    }

    fun saveFile(path: String, content: String) {
        viewModelScope.launch {
            localProjectManager.writeFile(path, content)
        }
    }

    fun updateEditorFontSize(sizeSp: Float) {
        viewModelScope.launch {
            // Clamped to 10..26 sp, so 30f is stored as 26f and 8f as 10f.
            preferencesManager.setEditorFontSize(sizeSp.coerceIn(10f, 26f))
        }
    }

    suspend fun readFileContent(path: String): String = localProjectManager.readFile(path)

    fun createFile(parentPath: String, fileName: String, projectRootPath: String) {
        viewModelScope.launch {
            localProjectManager.createFile(parentPath, fileName)
            // No expandedPaths are passed, so the default keeps the current expansion.
            loadProjectFiles(projectRootPath)
        }
    }
}
