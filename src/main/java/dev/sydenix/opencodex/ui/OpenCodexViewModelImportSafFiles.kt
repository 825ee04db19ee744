package dev.sydenix.opencodex.ui

import dev.sydenix.opencodex.domain.model.Project

/**
 * Imports files picked via the Storage Access Framework (file browser). Each
 * file is written into [targetDirPath] when it is given and not blank, or
 * into the project root otherwise.
 *
 * When [targetProject] is provided, the files are imported into that existing
 * project and its file tree is refreshed. Otherwise a new project is created
 * and the imported files are opened in the editor.
 */
internal suspend fun OpenCodexViewModel.importSafFiles(
    uris: List<android.net.Uri>,
    onComplete: (Result<Pair<Project, List<java.io.File>>>) -> Unit,
    targetProject: Project? = null,
    targetDirPath: String? = null,
) {
    // Fails before a project is created, so an empty selection never leaves a new project behind.
    if (uris.isEmpty()) {
        onComplete(Result.failure(IllegalArgumentException("No files selected")))
        return
    }
    val project = targetProject
        ?: localProjectManager.createProject("Opened-Files", "default")
    val targetDir = if (!targetDirPath.isNullOrBlank()) {
        java.io.File(targetDirPath)
    } else {
        project.rootDir
    }
    val result = safWorkspaceImporter.importFilesIntoDirectory(uris, targetDir)
    if (!result.isSuccess) {
        onComplete(Result.failure(result.exceptionOrNull() ?: IllegalStateException("Failed to import files")))
        return
    }
    val imported = result.getOrThrow()
    // Syncs the whole project root, not just targetDir, since targetDir may sit anywhere inside
    // it.
    projectFileRepository.syncDiskToRoom(project.id, project.rootDir)

    // Expand the target folder so the newly imported files are immediately visible.
    currentExpandedPaths.value = currentExpandedPaths.value + project.rootPath + targetDir.absolutePath

    loadProjects()
    // Re-read so the stored file count is used; the fallback only estimates it, e.g. 3 existing
    // plus 2 imported gives 5.
    val updatedProject = localProjectManager
        .listProjects()
        .firstOrNull { it.id == project.id }
        ?: project.copy(fileCount = project.fileCount + imported.size)

    if (targetProject != null) {
        // Importing into an existing project — just refresh the file tree.
        loadProjectFiles(updatedProject.rootPath, currentExpandedPaths.value)
    } else {
        // Creating a new project from picked files — open it in the editor.
        _pendingFilesToOpen.value = imported.map { it.absolutePath }
        navigateTo(Screen.Editor(updatedProject))
    }
    // Reached only on success; each failure path has already reported and returned, so onComplete
    // is called once.
    onComplete(Result.success(updatedProject to imported))
}
